package COM.elrorio.mailwidgets;

import java.awt.Button;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * A On-Screen notification that there was an exception thrown during execution
 * of the Widget. Informs the user via a small box with simple makeup.
 */
public class JSFailDialog extends Frame implements WindowListener,
        ActionListener {

    Button ok;

    /**
     * A simple dialog box with only an OK Button. It takes in an Exception
     * and ErrorMessage and displays them in the format as below.
     * <p>
     * For example (in a Dialog with Label.CENTER):
     * <p>
     * An error has occured accessing c:\temp\temp.txt
     * java.file.IOException: 'The network path was not found'
     * <p>
     * ..where the first Label explains what the Dialog wants to tell user
     * and the second Label is the error message that was returned.
     */
    public JSFailDialog(Exception ex, String errorMsg) {

        // The frame listens to itself, so the close box disposes it through windowClosing.
        addWindowListener(this);
        // With no layout manager, every child keeps zero size unless its bounds are set explicitly
        // below.
        setLayout(null);

        Label whatHappened = new Label(errorMsg, Label.CENTER);
        // ex must not be null, or the dialog fails before it is shown.
        Label andAgain = new Label(ex.toString(), Label.CENTER);

        whatHappened.setFont(new Font("Dialog", Font.PLAIN, 14));
        andAgain.setFont(new Font("Dialog", Font.PLAIN, 14));

        setResizable(false);
        setBackground(Color.lightGray);

        setBounds(200, 200, 300, 200);

        ok = new Button("OK");
        ok.addActionListener(this);

        add(whatHappened);
        add(andAgain);
        add(ok);

        whatHappened.setBounds(25, 60, 250, 20);
        andAgain.setBounds(25, 80, 250, 20);
        // Centred in the 300-wide frame: 130 + 40 / 2 = 150.
        ok.setBounds(130, 150, 40, 25);

        // Constructing the dialog is enough to display it.
        show();
    }

    /**
     * windowListener.
     */
    public void windowClosed(WindowEvent e) {
    }

    /**
     * windowListener.
     */
    public void windowDeiconified(WindowEvent e) {
    }

    /**
     * windowListener.
     */
    public void windowIconified(WindowEvent e) {
    }

    /**
     * windowListener.
     */
    public void windowActivated(WindowEvent e) {
    }

    /**
     * windowListener.
     */
    public void windowDeactivated(WindowEvent e) {
    }

    /**
     * windowListener.
     */
    public void windowOpened(WindowEvent e) {
    }

    /**
     * windowListener.
     */
    public void windowClosing(WindowEvent evt) {

        dispose();
    }

    /**
     * actionListener.
     */
    public void actionPerformed(ActionEvent evt) {

        Object what = evt.getSource();

        // Only the OK button registers this listener, so comparing by identity is sufficient.
        if (what == ok) {
            dispose();

        }

    }

}
