package jalbevo.util.install;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

/**
 * Pop-up a dialog appropriate for installation use-cases and return the
 * button pressed by the user.
 *
 */
public class MessageDialog extends Dialog implements ActionListener {

    /**
     * Separates button labels, e.g. "Don't install,Install anyway" gives two buttons.
     */
    private static final String DELIMITER = ",";
    private String labelsAsString;
    private String buttonsAsString;
    private String result;

    /**
     * Construct a MessageDialog with labels and buttons.
     *
     * @param title A <code>String</code> containing the title of this dialog.
     * The title will appear in the dialog window.
     * @param labelsAsString A <code>String</code> containing one or more
     * labels for this dialog.  If multiple labels are used,
     * then they should be separated by line breaks.
     * @param buttonsAsString A <code>String</code> containing one or more
     * buttons for this dialog.  If multiple buttons are
     * required, then the labels should be seperated by
     * <code>DELIMITER</code>.
     */
    public MessageDialog(String title, String labelsAsString, String buttonsAsString) {
	this();
	setTitle(title);

	this.labelsAsString = labelsAsString;
	this.buttonsAsString = buttonsAsString;

	layoutDialog();
    }

    /**
     * Construct a simple MessageDialog.  Clients who create a MessageDialog
     * using this constructor should be sure to call setLabels and
     * setButtons before showing the dialog.
     */
    public MessageDialog() {
	// A modal dialog needs an owner frame, so a hidden new Frame is created for each dialog;
	// showAndWait disposes it.
	super(new Frame(), true);
	setBackground(SystemColor.control);
    }

    /**
     * Create and show a new MessageDialog.  After getting notification that
     * the user has actuated a button on this MessageDialog, this function
     * will destroy the dialog and return the selected button.
     *
     * @param title A <code>String</code> containing the title of this dialog.
     * The title will appear in the dialog window.
     * @param labelsAsString A <code>String</code> containing one or more 
     * labels for this dialog.  If multiple labels are used, 
     * then they should be separated by line breaks.
     * @param buttonsAsString A <code>String</code> containing one or more
     * buttons for this dialog.  If multiple buttons are
     * required, then the labels should be seperated by
     * <code>DELIMITER</code>.
     *
     * @return The <code>String</code> label of the button that the client 
     * program has hit.
     */
    public static String showAndWait(String title, String labelsAsString, 
				      String buttonsAsString) {
	// Blocks until a button is pressed, because show() on a modal dialog does not return until
	// hide().
	MessageDialog md = 
	    new MessageDialog(title, labelsAsString, buttonsAsString);
	md.showDialog();
	String result = md.getResult();
	md.dispose();
	md.getOwner().dispose();
	md = null;
	// Null when the dialog was closed without pressing a button.
	return result;
    }

    public void setLabels(String labelsAsString) {
	this.labelsAsString = labelsAsString;
    }

    public void setButtons(String buttonsAsString) {
	this.buttonsAsString = buttonsAsString;
    }

    public String getResult() {
	return result;
    }

    private void layoutDialog() {
	setLayout(new GridBagLayout());

	MultilineLabel ml = new MultilineLabel(labelsAsString);
	ml.setBackground(SystemColor.control);

	add(ml, gbc(0, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER,1, 0,GridBagConstraints.SOUTHWEST, 0,0, 0,0, 10,10,10,10));

	Panel p = new Panel();
	p.setBackground(SystemColor.control);
	// One row with 8 pixel gaps; GridLayout adds columns when there are more than 4 buttons.
	p.setLayout(new GridLayout(1, 4, 8, 0));

	StringTokenizer st = new StringTokenizer(buttonsAsString, DELIMITER);
	Button button = null;
	// Empty tokens are skipped, so ",,A" gives one button; a label with no comma becomes a single
	// button, even an empty one.
	if (buttonsAsString.indexOf(DELIMITER) != -1) {
	    while ( st.hasMoreTokens()) {
		String nextButton = st.nextToken();  
		button = new Button(nextButton);
		p.add(button);
		button.addActionListener(this);
	    }
	} else {
	    button = new Button(buttonsAsString);
	    p.add(button);
	    button.addActionListener(this);
	}
	add(p, gbc(0, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER,1, 2, GridBagConstraints.SOUTH, 0,0, 0,0, 10,10,10,10));
    }
    
    public void actionPerformed(ActionEvent e) {
	// The action command defaults to the button label, so the label text is what callers compare.
	result = e.getActionCommand();
	hide();
    }

    private void showDialog() {
	pack();
	center();
	show();
    }

    private void center() {
	Toolkit tk = Toolkit.getDefaultToolkit();
	Dimension d = tk.getScreenSize();

	// Centres on the primary screen; pack() must run first so getSize() is the final size.
	setLocation((d.width - getSize().width) / 2, (d.height - getSize().height) / 2);
    }

    private GridBagConstraints gbc(int x, int y, int width, int height, int fill, int anchor, double wx, double wy, 
				   int ipadx, int ipady, int insetsTop, int insetsLeft, int insetsRight, int insetsBottom) {
	GridBagConstraints gbc = new GridBagConstraints();

	gbc.gridx=x;
	gbc.gridy=y;
	gbc.gridwidth=width;
	gbc.gridheight=height;
	gbc.fill=fill;
	gbc.anchor=anchor;
	gbc.weightx=wx;
	gbc.weighty=wy;
	gbc.ipadx=ipadx;
	gbc.ipady=ipady;
	gbc.insets.top=insetsTop;
	gbc.insets.left=insetsLeft;
	gbc.insets.right=insetsRight;
	gbc.insets.bottom=insetsBottom;

	return gbc;
    }
}
