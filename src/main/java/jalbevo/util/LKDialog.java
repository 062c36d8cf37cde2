/*
 * Shows a modal AWT dialog and returns what the user typed once it closes. getLicenseKey builds
 * the dialog, centres it and blocks in setVisible(true) until actionPerformed or the window-close
 * handler hides it. It then reads result and disposes both the dialog and its hidden owner frame.
 */
package jalbevo.util;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Modal dialog that asks the user for a license key.
 */
public class LKDialog extends Dialog implements ActionListener
{
	private TextField keyField = new TextField(60);
	private Button cancel = new Button("Cancel");
	private String result = null;

	private LKDialog(String reason)
	{
		// A new, never-shown Frame acts as owner and getLicenseKey disposes it afterwards; true
		// makes the dialog modal.
		super(new Frame(), "Jalbevo License Key", true);
		setLayout(new GridLayout(0, 1));
		add(new Label(reason));
		add(new Label("Enter your license key, or type 'demo' to run the demo:"));
		add(keyField);
		// Pressing Enter in the field fires an action event, which actionPerformed treats like OK.
		keyField.addActionListener(this);

		Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
		Button ok = new Button("OK");
		ok.addActionListener(this);
		cancel.addActionListener(this);
		buttons.add(ok);
		buttons.add(cancel);
		add(buttons);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				setVisible(false);
			}
		});
	}

	/**
	 * Shows the reason and waits for the user.
	 * @return the text typed on OK, null on Cancel or close
	 */
	public static String getLicenseKey(String reason)
	{
		LKDialog dialog = new LKDialog(reason);
		dialog.pack();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the dialog: a 600-pixel-wide dialog on a 1920-pixel screen gets x = (1920 - 600)
		// / 2 = 660.
		dialog.setLocation((screen.width - dialog.getSize().width) / 2, (screen.height - dialog.getSize().height) / 2);
		// Because the dialog is modal, this call does not return until the dialog is hidden.
		dialog.setVisible(true);
		String key = dialog.result;
		dialog.dispose();
		dialog.getOwner().dispose();
		return key;
	}

	public void actionPerformed(ActionEvent e)
	{
		// Any source other than Cancel (the OK button or Enter in the field) stores the trimmed
		// text; Cancel and window close leave result null.
		if (e.getSource() != cancel)
			result = keyField.getText().trim();
		setVisible(false);
	}
}
