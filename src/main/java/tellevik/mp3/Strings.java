/*
 * Enum of fixed text fragments for log messages and separators such as "(X=", whose toString
 * returns the stored text so each constant can be concatenated straight into a message.
 */
package tellevik.mp3;

public enum Strings {
	WM("wrong marker for "),
    WP_XB("wrong parameter for "),
	CL_XB(" is clicked now by XB ["),
	IN_XB(" is invisible now by XB ["),
	ACT_XB(" is active now by XB ["),
	VIS_XB(" is visible now by XB ["),
	PASS_XB(" is passive now by XB ["),
	C_XB(") is changed now by XB ["),
	PR_sep("(Pr="), // Separators
	N_sep("(N="),
	X_sep("(X="),
	Y_sep("(Y="),
	W_sep("(W="),
	H_sep("(H="),
	FS_sep("(FS="),
	TC_sep("(TC="), 
	ST_sep("(St="), 
	GC_sep("(GC="); 
		
	private final String val;
	
	Strings(String value){val=value;}
	
	@Override
	public String toString(){return val;}
}
