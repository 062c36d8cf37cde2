package jalbevo.util.install;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.util.StringTokenizer;

/**
 * Split an incoming String by EOLs and show each line as a label.
 *
 * Both real line breaks and the two-character sequence \\n end a line.
 *
 */ 
public class MultilineLabel extends Panel {

    /**
     * Returns backslash, 'n' and newline as separate tokens so the two-character "\n" sequence can
     * be told from a plain 'n'.
     */
    private static final String DELIMITER = "\\n\n";

    private String labelsAsString = "";

    /**
     * Create a new MultilineLabel with text.  The incoming text
     * should contain any number of EOLs
     */
    public MultilineLabel(String labelsAsString) {
	setLayout(new GridBagLayout());
	setText(labelsAsString);
    }

    /**
     * Create a new MultilineLabel with no text. Clients who create 
     * an MultilineLabel using this function should be sure to 
     * call setText on this label before adding it to the parent 
     * container.
     */
    public MultilineLabel() {
	setLayout(new GridBagLayout());
    }

    /**
     * Replace the text and rebuild the labels.
     */
    public void setText(String labelsAsString) {
	this.labelsAsString = labelsAsString;
	removeAll();
	performLayout();
    }

    private void performLayout() {
	// Tokens are single delimiter characters or runs of other text, so "Hello\nWorld" gives
	// "Hello", "\", "n", "World".
	StringTokenizer st = new StringTokenizer(labelsAsString, DELIMITER, true);
	String newToken = null;
	String buffer = "";
	boolean newline = false;
	boolean escaped = false;
	int leading = 0;
	boolean onWin = System.getProperty("os.name").toLowerCase().indexOf("win") > -1;

	while (st.hasMoreTokens()) {
	    newToken = st.nextToken();

	    if (newToken.equals("\\")) {
		escaped = true;
	    } else if ( (newToken.equals("n")) && (!escaped) ) {
		buffer = buffer + "n";
	    } else {
		// A backslash before any token other than 'n' is dropped, and the escape stays set until
		// the next line break.
		newline = (newline || (newToken.equals("n") && escaped));
				
		if (newToken.equals("\n")) {
		    newline = true;
		}
		if (newline) {
		  newline = false;
		  escaped = false;
		  add(new Label(buffer), gbc(0, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1,
			0, GridBagConstraints.SOUTHWEST, 0, 0, 0, 0, leading, 0, 0, 0));
		  if (onWin && (leading == 0)) {
		    // After the first line on Windows the rest use a -6 pixel top inset to close the gap
		    // between AWT labels.
		    leading = -6;
		  }
		  buffer = "";
		} else {
		  // Text is kept until a line break; an empty line still adds an empty label.
		  buffer = buffer + newToken;
		}
	    }
	}

	// text after the last line break still needs its own label
	if (buffer.length() > 0) {
	    add(new Label(buffer), gbc(0, GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1,
		0, GridBagConstraints.SOUTHWEST, 0, 0, 0, 0, leading, 0, 0, 0));
	}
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

    public static void main(String args[]) {
        Frame f = new Frame("Test Frame");
        f.setLayout(new BorderLayout());
        MultilineLabel ml = new MultilineLabel("Hello\\nWorld.\n \nThis is line 2! And it's cool, cause it's working the way I want!");
        f.add("Center", ml);
        f.pack();
        f.show();

        try {
          Thread.sleep(5000);
        } catch (Exception e) {
          
        }
        
        ml.setText("Ok!\n \nSo, this is the new one.\n \nAnd it's very interesting, because it's doing what it should be doing, so way cool!");
        f.pack();
    }
}
