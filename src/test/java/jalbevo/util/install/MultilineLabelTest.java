/*
 * Builds MultilineLabel components and reads back the text of the Label children they hold, one
 * per line. A real newline and the two characters backslash and n both break lines, a trailing
 * backslash is dropped, and a line holding only a space is kept. setText replaces the lines, and a
 * label built empty and then given text uses GridBagLayout.
 */
package jalbevo.util.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GridBagLayout;
import java.awt.Label;

import org.junit.Test;

/**
 * Needs a display (the README's test command runs under Xvfb).
 */
public class MultilineLabelTest
{
	/**
	 * Assumes every child of the label is a Label.
	 */
	private static String[] lines(MultilineLabel label)
	{
		String[] lines = new String[label.getComponentCount()];
		for (int i = 0; i < lines.length; i++)
			lines[i] = ((Label)label.getComponent(i)).getText();
		return lines;
	}

	@Test
	public void realAndEscapedLineBreaksSplitTheText()
	{
		// The literal holds one escaped break (backslash then n), two real newlines and a trailing
		// backslash, which gives four lines.
		MultilineLabel label = new MultilineLabel("Hello\\nWorld.\n \nnine and ten\\");
		String[] lines = lines(label);
		assertEquals(4, lines.length);
		assertEquals("Hello", lines[0]);
		assertEquals("World.", lines[1]);
		assertEquals(" ", lines[2]);
		assertEquals("nine and ten", lines[3]);

		label.setText("Ok!\n \nSo, this is the new one.");
		assertEquals("So, this is the new one.", lines(label)[2]);

		// made empty, then given its text: the lines still stack
		label = new MultilineLabel();
		label.setText("Ok!\nSo");
		assertTrue(label.getLayout() instanceof GridBagLayout);
	}
}
