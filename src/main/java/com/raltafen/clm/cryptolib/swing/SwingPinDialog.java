/*
 * Shows a modal, always-on-top window that either asks for a 4-character PIN or shows an error
 * with Relire and Annuler choices, then reports how it was closed. askPin and displayError each
 * reset the progress bar, start a Swing timer and block in setVisible(true) until a button, the
 * Enter key, the window control or the timer disposes the dialog. The listeners record the outcome
 * in the shared flags okPushed, retry and outOfTime, which the blocked caller reads once
 * setVisible returns. Components sit at fixed positions over a ContentPanel that paints a
 * stretched background image chosen by profession code.
 */
package com.raltafen.clm.cryptolib.swing;

import com.raltafen.clm.cryptolib.CryptoLibException;
import com.raltafen.clm.cryptolib.dialog.PinDialog;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.PlainDocument;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SwingPinDialog extends JDialog implements PinDialog
{
    private static final Logger LOGGER = LogManager.getLogger(SwingPinDialog.class);

    /**
     * The timer ticks every 100 ms and DEFAULT_TIMEOUT is in seconds, so the bar needs timeout *
     * 1000 / TIMER_INTERVAL ticks: 15 * 1000 / 100 = 150 by default.
     */
    private static final int TIMER_INTERVAL = 100;
    private static final int DEFAULT_TIMEOUT = 15;

    private JButton okButton;
    private JButton cancelButton;
    private JButton retryButton;
    private JPasswordField pinField;
    private JProgressBar progressBar;
    /**
     * Seconds before the dialog closes itself; it changes only through withTimeOut, which also
     * resizes the progress bar maximum.
     */
    private int timeout = DEFAULT_TIMEOUT;
    /**
     * Set by Relire and cleared by Annuler or by displayError; callers read it through isRetry
     * after an error dialog closes.
     */
    private boolean retry = false;
    /**
     * okPushed is set by OK or Enter and outOfTime by the timer; askPin clears both before showing
     * the dialog.
     */
    private boolean okPushed = false;
    private boolean outOfTime = false;
    /**
     * Runs on the event dispatch thread. Each tick advances the bar by one, and when the
     * incremented value reaches the maximum (150 ticks at the default 15 s) it marks the timeout
     * and disposes the dialog, releasing the caller blocked in setVisible. The timer keeps running
     * after dispose until the caller stops it.
     */
    private Timer timer = new Timer(TIMER_INTERVAL, evt -> {
        int val = progressBar.getValue();
        progressBar.setValue(++val);
        if (val == timeout * 1000 / TIMER_INTERVAL) {
            outOfTime = true;
            dispose();
        }
    });
    private JLabel idNationalLabel;
    private JLabel nameLabel;
    private JLabel errorLabel;
    private JLabel pinLabel;

    /**
     * Shared by all instances and resolved from the class path only on the first construction.
     */
    private static URL icon;

    public SwingPinDialog() {
        this("Carte CPS");
    }

    public SwingPinDialog(String title) {
        // A null owner with toolkit modality blocks the other windows from the same toolkit while
        // the dialog is shown.
        super((Window)null, Dialog.ModalityType.TOOLKIT_MODAL);

        try {
            UIManager.setLookAndFeel(
                    UIManager.getSystemLookAndFeelClassName());
        } catch(Exception e) {
            // keep the default look and feel
        }

        if(icon == null) {
            icon = getClass().getClassLoader().getResource("tnt_icon_13.png");
        }
        Image img = new ImageIcon(icon).getImage();
        this.setIconImage(img);

        this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        this.setTitle(title);
        this.setModal(true);
        this.setContentPane(new ContentPanel());
        initComponents();
        // Centering relies on the 505x319 size set by initComponents. On a 1920-pixel-wide screen,
        // posX is (1920 - 505) / 2 = 707.
        int posX = (Toolkit.getDefaultToolkit().getScreenSize().width - this.getWidth()) / 2;
        int posY = (Toolkit.getDefaultToolkit().getScreenSize().height - this.getHeight()) / 2;
        this.setLocation(new Point(posX, posY));

        this.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowOpened(WindowEvent e)
            {
                LOGGER.info("windowOpened set focus");
                // Gives the PIN field keyboard focus as soon as the window first opens, so typing
                // goes straight into it.
                pinField.requestFocus();
            }
        });
    }

    /**
     * Fills the labels for one PIN request and loads the background that matches the profession
     * code; a retryLeft of 3 shows "Code porteur (3)". A failure to read the image propagates as
     * IOException.
     */
    private void update(String idNational, String psName, String professionCode, Integer retryLeft) throws IOException {
        idNationalLabel.setText(idNational);
        nameLabel.setText(psName);
        pinLabel.setText(String.format("Code porteur (%d)", retryLeft));

        ((ContentPanel) this.getContentPane()).setImage(ImageUtil.getImageFileName(professionCode));
    }

    /**
     * Switches the dialog to error mode: the fallback background, the message in errorLabel
     * wrapped in html so it can break across lines, and only the Annuler and Relire buttons. It
     * then blocks until one of those buttons or the timer disposes the dialog. retry is cleared
     * first, so closing the window or timing out reads as no retry.
     */
    @Override
    public void displayError(String error) {

        try
        {
            ((ContentPanel) this.getContentPane()).setImage(ImageUtil.getImageFileName(""));
        } catch (IOException e) {
            // keep the current background image
        }
        this.repaint();

        // The bar restarts from zero so the error screen gets the full timeout.
        progressBar.setValue(0);
        timer.start();

        errorLabel.setVisible(true);
        errorLabel.setText("<html>"+error+"</html>");

        nameLabel.setVisible(false);
        idNationalLabel.setVisible(false);

        okButton.setEnabled(true);
        pinField.setVisible(false);
        pinLabel.setVisible(false);
        okButton.requestFocusInWindow();

        cancelButton.setVisible(true);
        retryButton.setVisible(true);
        okButton.setVisible(false);

        retry = false;

        // Blocks here because the dialog is modal; execution resumes after dispose.
        setVisible(true);
        timer.stop();

        // outOfTime is set only by the timer tick, so a timed-out error screen leaves a warning in
        // the log.
        if (outOfTime) {
            progressBar.setValue(0);
            LOGGER.warn("Timeout de la popup d'erreur {}", error);
        }
    }

    /**
     * Requests focus for the dialog before showing it; hiding goes straight to JDialog.
     */
    @Override
    public void setVisible(boolean b)
    {
        if (b)
        {
            SwingPinDialog.this.requestFocus();
        }
        super.setVisible(b);
    }

    /**
     * Shows the PIN screen. It returns the typed characters if OK or Enter closed it, throws
     * CRYPTO_LIB_TIMEOUT if the timer did, and returns null when the window was closed another
     * way. It must be called off the event dispatch thread, because invokeAndWait refuses to run
     * from that thread. The modal setVisible inside the runnable holds invokeAndWait until the
     * dialog is disposed.
     */
    @Override
    public char[] askPin(String idNational, String psName, String professionCode, int retryLeft) throws CryptoLibException
    {
        try {
            // Flags from the previous showing are cleared so they reflect only this one.
            okPushed = false;
            outOfTime = false;

            progressBar.setValue(0);
            timer.start();

            okButton.setVisible(true);

            // no display of annuler|relire
            cancelButton.setVisible(false);
            retryButton.setVisible(false);

            // An IOException from loading the background is wrapped so it can leave the runnable.
            // invokeAndWait then throws InvocationTargetException, which becomes
            // CRYPTO_LIB_TECHNICAL below.
            SwingUtilities.invokeAndWait(() -> {
                try {
                    // put data in fields
                    update(idNational, psName, professionCode, retryLeft);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                SwingPinDialog.this.repaint();

                // OK stays disabled until pinFieldChanged sees exactly 4 characters.
                okButton.setEnabled(false);
                pinField.setVisible(true);
                pinLabel.setVisible(true);
                nameLabel.setVisible(true);
                idNationalLabel.setVisible(true);
                errorLabel.setVisible(false);
                pinField.requestFocusInWindow();
                pinLabel.setForeground(Color.RED);
                // Clearing the field removes the previous PIN before the dialog is shown again.
                pinField.setText("");
                setVisible(true);
            });

            // If both flags are set, okPushed is checked first and the PIN is returned.
            if (okPushed)
            {
                progressBar.setValue(0);
                timer.stop();
                return pinField.getPassword();
            }
            else if (outOfTime)
            {
                progressBar.setValue(0);
                timer.stop();
                throw new CryptoLibException("CRYPTO_LIB_TIMEOUT");
            }

            timer.stop();
            // Reached when the window control closed the dialog, leaving no PIN and no timeout.
            return null;
        } catch (InterruptedException | InvocationTargetException e) {
            progressBar.setValue(0);
            timer.stop();
            throw new CryptoLibException("CRYPTO_LIB_TECHNICAL", e, e.getMessage());
        }
    }

    /**
     * Builds every component with absolute bounds on a null layout. Some components share the same
     * spot, and only the visibility toggles in askPin and displayError decide which one is shown.
     */
    private void initComponents()
    {

        okButton = new JButton();
        cancelButton = new JButton();
        retryButton = new JButton();

        pinLabel = new JLabel();
        idNationalLabel = new JLabel();

        this.setAlwaysOnTop(true);
        this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        this.setLocationByPlatform(true);
        this.setModal(true);
        this.setResizable(false);
        this.setLayout(null);

        errorLabel = new JLabel();
        errorLabel.setFont(errorLabel.getFont().deriveFont(Font.PLAIN, 16));
        add(errorLabel);
        errorLabel.setVisible(false);

        nameLabel = new JLabel();
        nameLabel.setText("Nom, Prénom");
        nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD, 16));
        add(nameLabel);

        idNationalLabel = new JLabel();
        idNationalLabel.setFont(idNationalLabel.getFont().deriveFont(Font.PLAIN, 16));
        idNationalLabel.setText("IdNational");
        add(idNationalLabel);

        pinLabel = new JLabel();
        pinLabel.setFont(pinLabel.getFont().deriveFont(Font.PLAIN, 16));
        pinLabel.setText("Code PIN :");
        add(pinLabel);

        pinField = new JPasswordField();
        pinField.setColumns(4);
        pinField.setFont(pinField.getFont().deriveFont(Font.PLAIN, 16));
        add(pinField);

        // limit the PIN to 4 characters
        PlainDocument document = (PlainDocument) pinField.getDocument();
        document.setDocumentFilter(new DocumentFilter()
        {
            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException
            {
                // Compares the current content plus the inserted text, less the replaced length,
                // against 4 characters. For example, 3 digits plus a 1-character insert gives 4.
                String string = fb.getDocument().getText(0, fb.getDocument().getLength()) + text;
                if (string.length() - length <= 4)
                {
                    super.replace(fb, offset, length, text, attrs);
                }
            }
        });
        // Every change to the PIN text, whether insert or removal, re-evaluates whether OK can be
        // enabled.
        pinField.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void removeUpdate(DocumentEvent e)
            {
                pinFieldChanged();
            }

            @Override
            public void insertUpdate(DocumentEvent e)
            {
                pinFieldChanged();
            }

            @Override
            public void changedUpdate(DocumentEvent e)
            {
                pinFieldChanged();
            }
        });

        pinField.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                // Enter accepts the PIN only when it has exactly 4 characters, the same rule that
                // enables the OK button.
                if (e.getKeyCode() == KeyEvent.VK_ENTER && pinField.getPassword().length == 4)
                {
                    okPushed = true;
                    dispose();
                }
            }
        });

        okButton.setText("OK");
        okButton.addActionListener(evt -> {
            SwingPinDialog.this.okPushed = true;
            SwingPinDialog.this.dispose();
        });

        retryButton.setText("Relire");
        // Relire and Annuler both close the dialog; only the retry flag tells the caller which one
        // was pressed.
        retryButton.addActionListener(evt -> {
            SwingPinDialog.this.retry = true;
            SwingPinDialog.this.dispose();
        });

        cancelButton.setText("Annuler");
        cancelButton.addActionListener(evt -> {
            SwingPinDialog.this.retry = false;
            SwingPinDialog.this.dispose();
        });

        add(okButton);
        add(retryButton);
        add(cancelButton);

        // errorLabel covers the rows of nameLabel and idNationalLabel, and OK and Relire share one
        // rectangle; neither mode shows both members of a pair at once.
        errorLabel.setBounds(55, 170, 400, 60);

        nameLabel.setBounds(55, 170, 400, 30);
        idNationalLabel.setBounds(55, 200, 400, 30);

        pinLabel.setBounds(55, 230, 300, 30);
        pinField.setBounds(190, 230, 50, 30);
        okButton.setBounds(360, 230, 80, 30);
        retryButton.setBounds(360, 230, 80, 30);
        cancelButton.setBounds(55, 230, 80, 30);
        cancelButton.setVisible(false);
        retryButton.setVisible(false);

        progressBar = new JProgressBar();
        progressBar.setEnabled(true);
        progressBar.setBorderPainted(true);
        // The maximum equals the tick count the timer lambda tests for, so the bar is full when
        // the timeout fires.
        progressBar.setMaximum(timeout * 1000 / TIMER_INTERVAL);
        progressBar.setMinimum(0);
        progressBar.setValue(0);
        progressBar.setBounds(55, 260, 380, 10);
        add(progressBar);

        this.setSize(new Dimension(505, 319));
    }

    /**
     * OK is enabled only at exactly 4 characters: three typed characters keep it off, and the
     * fourth turns it on.
     */
    private void pinFieldChanged()
    {
        int pinLength = pinField.getPassword().length;

        okButton.setEnabled(pinLength == 4);
    }

    /**
     * Content pane whose background is an image loaded from the class path and stretched to the
     * panel size on every paint.
     */
    static class ContentPanel extends JPanel
    {
        transient BufferedImage bgimage = null;

        /**
         * A null name leaves the current image in place. Otherwise the resource is read with
         * ImageIO, and try-with-resources closes the stream.
         */
        public void setImage(String imagename) throws IOException {
            if (imagename != null)
                try (InputStream in = getClass().getClassLoader().getResourceAsStream(imagename)) {
                    bgimage = ImageIO.read(in);
                }
        }

        @Override
        protected void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            if (bgimage != null)
            {
                // Each axis is scaled separately, so the image is stretched to fill the panel
                // exactly; a 1010x638 image on a 505x319 panel gets 0.5 on both axes.
                double scaleWidth = getScale(bgimage.getWidth(), getWidth());
                double scaleHeight = getScale(bgimage.getHeight(), getHeight());
                BufferedImage scaledImage = scale(bgimage, scaleWidth, scaleHeight);
                g.drawImage(scaledImage, 0, 0, null);
            }
        }
    }

    /**
     * Draws the image into a new image of the same type, sized as the original times each factor
     * truncated to int, using quality and bilinear hints. For example, 1010 * 0.5 gives 505
     * pixels.
     */
    public static BufferedImage scale(BufferedImage bi, double scaleWidth, double scaleHeight)
    {
        int width = (int) (bi.getWidth() * scaleWidth);
        int height = (int) (bi.getHeight() * scaleHeight);
        BufferedImage biNew = new BufferedImage(width, height, bi.getType());
        Graphics2D graphics = biNew.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(bi, 0, 0, width, height, null);
        graphics.dispose();
        return biNew;
    }

    /**
     * Returns the larger of the two axis factors, so the scaled image covers the target on both
     * axes: 100x50 into 200x200 gives max(2, 4) = 4, which is 400x200.
     */
    public static double getScale(Dimension src, Dimension target)
    {
        double widthScale = getScale(src.width, target.width);
        double heightScale = getScale(src.height, target.height);
        return Math.max(widthScale, heightScale);
    }

    /**
     * Both unequal branches compute target / src, and equal sizes keep 1; 200 into 100 gives 0.5.
     */
    public static double getScale(double src, double target)
    {
        double scale = 1;
        if (src < target)
        {
            // upscale
            scale = target / src;
        } else if (src > target)
        {
            // downscale
            scale = target / src;
        }
        return scale;
    }

    /**
     * Reports whether Relire closed the last error dialog; displayError and Annuler reset it.
     */
    @Override
    public boolean isRetry() {
        return this.retry;
    }

    /**
     * Accepts only 1 to 119 seconds and ignores any other value. The bar maximum is recomputed so
     * the timer lambda's end test still matches it; 30 gives 300 ticks. Returns this for chaining.
     */
    @Override
    public PinDialog withTimeOut(int timeout)
    {
        if (timeout > 0 && timeout < 120)
        {
            this.timeout = timeout;
            progressBar.setMaximum(timeout * 1000 / TIMER_INTERVAL);
        }
        return this;
    }

    /**
     * Delegates to JDialog. The button, Enter and timer handlers call it to close the dialog and
     * release the blocked caller.
     */
    @Override
    public void dispose() {
        super.dispose();
    }
}
