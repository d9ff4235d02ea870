/*
 * Holds the configured points, messages, macros, announcements and labels, each as a pair of
 * parallel arrays: a Swing component and its parameter object at the same index. A category must
 * first be sized with its setXSize method, which replaces both arrays with fresh null-filled ones;
 * the indexed setters then fill them. The size getters report the component array length. Name and
 * id lookups scan linearly and return the first matching index or -1, and pointIP turns a point
 * item into an address using the alias index stored in the Point.
 */
package tellevik.mp3;

import java.net.InetAddress;

import javax.swing.JButton;
import javax.swing.JLabel;

public class Parameters {

	private JButton pointsButton[]; 
	private JButton messagesButton[];
	private JButton macroButton[]; 
	private JButton announcementButton[]; 
    private JLabel jLabels[]; 
    
    private Point pointsParameters[];
    private Msg messagesParameters[];
    private Tbttn labelsParameters[];
    private Macro macrosParameters[]; 
    private Tbttn announcementPlayingParameters[]; 
	//constructor;
    
    
    
    public Parameters() {
    	pointsButton = new JButton[0];
		messagesButton = new JButton[0];
		macroButton = new JButton[0];
		announcementButton = new JButton[0];
	    jLabels = new JLabel[0];
	    
	    pointsParameters = new Point[0];
	    messagesParameters = new Msg[0];
	    labelsParameters = new Tbttn[0];
	    macrosParameters = new Macro[0]; 
	    announcementPlayingParameters = new Tbttn[0];

    }
    
    /**
     * Every slot must be filled; a null entry left after setPointSize makes this throw a
     * NullPointerException.
     */
    public int getPoint(String name){
    	for (int i=0;i<pointsParameters.length;i++)
    		if (pointsParameters[i].getName().equals(name)) return i;
    	return -1;
    }
    
    public int getPointByID(int id){
    	for (int j=0;j<pointsParameters.length;j++)
    		if ( id == pointsParameters[j].getId()) return j;
    	return -1;
    }
    
    /**
     * Only the first j entries are searched, so when Point passes its own index, an item can name
     * as alias only a point stored before it.
     */
    public int getPoint(String tmp, int j){
    	for(int pj = 0; pj <j; pj++){
    		if (tmp.equals(pointsParameters[pj].getName())) return pj;
    	}
    	return -1;
    }
    
    /**
     * Every item address of every point is compared; null item addresses never match, because
     * equals(null) is false.
     */
    public int getPointByIP(InetAddress IP){
    	for (int j=0;j<pointsParameters.length;j++)
    		for (int z=0;z<pointsParameters[j].getItems();z++)
    			if (IP.equals(pointsParameters[j].getIp()[z])) return j;
    	return -1;
    }
    
    public int getMessageByName(String tmp){
		for (int m=0;m<messagesParameters.length;m++){
			if (tmp.equals(messagesParameters[m].getName())) return m;
		}
		return -1;
    }
    
    public int getLabelByName(String tmp){
		for (int j=0;j<labelsParameters.length;j++){
			if (tmp.equals(labelsParameters[j].getName())) return j;
		}
		return -1;
    }
    
    public int getMacroByName(String tmp){
		for (int j=0;j<macrosParameters.length;j++){
			if (tmp.equals(macrosParameters[j].getName())) return j;
		}
		return -1;
    }
    
    //four times - optimize this routine?
    public int getAnnouncementByName(String tmp){
		for (int j=0;j<announcementPlayingParameters.length;j++){
			if ((tmp.equals(announcementPlayingParameters[j].getName()))
				|| (tmp.equals(announcementPlayingParameters[j].getName2()))) return j;
		}
		return -1;
    }
    
    /**
     * A null array counts as size 0.
     */
    private int getSize(Object m[]){
    	if (m == null) return 0;
    	return m.length;
    }
    
    /**
     * Counts buttons rather than parameter objects; setPointSize keeps both arrays the same
     * length.
     */
    public int getPointSize(){
    	return getSize(pointsButton);
    }
    
    public int getMessagesSize(){
    	return getSize(messagesButton);
    }
    
    public int getMacrosSize(){
    	return getSize(macroButton);
    }
    
    public int getAnnSize(){
    	return getSize(announcementButton);
    }
    
    public int getLabelsSize(){
    	return getSize(jLabels);
    }
    
    /**
     * Any points already stored are dropped, not copied into the new arrays.
     */
    public void setPointSize(int size){
    	pointsButton = new JButton[size];
    	pointsParameters = new Point[size];
    }
    
    public void setPointButton(int i, JButton j){
    	pointsButton[i]=j;
    }
    
    public void setPointParam(int i, Point j){
    	pointsParameters[i]=j;
    }
    
    public void setAnnButton(int i, JButton j){
    	announcementButton[i]=j;
    }
    
    public void setAnnParam(int i, Tbttn j){
    	announcementPlayingParameters[i]=j;
    }
    
    public void setMessagesButton(int i, JButton j){
    	messagesButton[i]=j;
    }
    
    public void setMessagesParam(int i, Msg j){
    	messagesParameters[i]=j;
    }
    
    public void setLabel(int i, JLabel j){
    	jLabels[i]=j;
    }
    
    public void setLabelParam(int i, Tbttn j){
    	labelsParameters[i]=j;
    }
    
    public void setMacrosButton(int i, JButton j){
    	macroButton[i]=j;
    }
    
    public void setMacrosParam(int i, Macro j){
    	macrosParameters[i]=j;
    }
    public void setAnnSize(int size){
    	announcementButton = new JButton[size];
    	announcementPlayingParameters = new Tbttn[size];
    }
    
    public void setMessagesSize(int size){
    	messagesButton = new JButton[size];
    	messagesParameters = new Msg[size];
    }
    public void setMacrosSize(int size){
    	macroButton = new JButton[size];
    	macrosParameters = new Macro[size];
    }
    
    public void setLabelsSize(int size){
    	jLabels = new JLabel[size];
    	labelsParameters = new Tbttn[size];
    }
    
    public JButton getPointsButton(int i){
    	return pointsButton[i];
    }
    
    public JButton getMessagesButton(int i){
    	return messagesButton[i];
    }
	
    public JButton getMacroButton(int i){
    	return macroButton[i];
    }
    
    public JButton getAnnButton(int i){
    	return announcementButton[i];
    }
    
    public JLabel getLabel(int i){
    	return jLabels[i];
    }
    
    public Point getPointsParam(int i){
    	return pointsParameters[i];
    }
    
    public Tbttn getLabelsParam(int i){
    	return labelsParameters[i];
    }
    public Macro getMacrosParam(int i){
    	return macrosParameters[i];
    }
    
    public Tbttn getAnnParam(int i){
    	return announcementPlayingParameters[i];
    }
    
    public Msg getMessagesParam(int i){
    	return messagesParameters[i];
    }
    
    /**
     * Every button must be set; the first focused one wins, and -1 means none has focus.
     */
    public int getPointButtonFocused(){
    	for (int i=0;i<pointsButton.length;i++) if (pointsButton[i].hasFocus()) return i;
    	return -1;
    }
    
    // item IP of a point, taken from the referenced point when the item is an alias
    public InetAddress pointIP(int j, int z){
		// A negative point index returns null; z must be below that point's item count.
		InetAddress ia=null;
		if (j < 0 ) return ia;
		// A non-negative ipJ is the index of the referenced point, whose first address is used;
		// for example, item 0 of point 3 with ipJ 1 returns point 1's ip[0]. The markers -1, -2
		// and -3 fall back to the item's own slot, which is null for -2.
		if (getPointsParam(j).getIpJ()[z] > -1) ia = getPointsParam(getPointsParam(j).getIpJ()[z]).getIp()[0]; 
		else ia = getPointsParam(j).getIp()[z];
		return ia;
	}
	
}
