/*
 * Prints six constant 32-bit words, each as one comma-separated line of binary digits in 4-bit
 * groups split by '|' and one line of hex digits padded with underscores to the same column
 * layout. print() indexes exactly 32 binary and 8 hex characters, which works because every
 * constant has its top bits set; a value with leading zero bits would give shorter strings and
 * throw StringIndexOutOfBoundsException.
 */
package tellevik.mp3.stream.test;

public class TestMP3Header {

  /**
   * Prints header words for several sample rates in binary and hex.
   * @param args
   */
  
  public static void main(String[] args) {
    int a48000   = 0xFFFB64C0;
    int a24000  = 0xFFF364C0;

    int a32000   = 0xFFFB38C0;
    int a16000   = 0xFFF348C0;

    int a44100   = 0xFFFB52C0;
    int a22050   = 0xFFF352C0;

    System.out.println("48");
    print(a48000);
    System.out.println("24");
    print(a24000);
    System.out.println("32");
    print(a32000);
    System.out.println("16");
    print(a16000);
    System.out.println("44.1");
    print(a44100);
    System.out.println("22.050");
    print(a22050);
  }

  public static void print(int i) {
    String s = Integer.toBinaryString(i);
    for (int j = 0; j < 8; j++) {
        for (int k = 0; k < 4; k++) {
            System.out.print(s.charAt(4 * j + k));
            System.out.print(',');
        }
        System.out.print('|');
        System.out.print(',');
    }
    System.out.println();
    s = Integer.toHexString(i);
    for (int j = 0; j < 8; j++) {
        System.out.print(s.charAt(j));
        System.out.print(',');
        System.out.print('_');
        System.out.print(',');
        System.out.print('_');
        System.out.print(',');
        System.out.print('_');
        System.out.print(',');
        System.out.print('|');
        System.out.print(',');
    }
    System.out.println();
  }


}
