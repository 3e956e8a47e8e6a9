/*
 * readCard() runs without a PIN in a background future. Meanwhile the test thread finds the
 * showing SwingPinDialog among the open windows and drives it as the holder would: typing,
 * clicking and closing. A wrong PIN or a missing card is shown in the same dialog, with Relire and
 * Annuler. Each test ends with the card read or with the error code the future fails with. A few
 * tests also check that the dialog's countdown has stopped.
 */
package com.raltafen.clm.cryptolib.card;

import static com.raltafen.clm.cryptolib.card.Cards.A;
import static com.raltafen.clm.cryptolib.card.Cards.B;
import static com.raltafen.clm.cryptolib.card.Cards.C;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltafen.clm.cryptolib.CryptoLibException;
import com.raltafen.clm.cryptolib.CryptoLibWrapper;
import com.raltafen.clm.cryptolib.MessageBundle;
import com.raltafen.clm.cryptolib.model.CPSCard;
import com.raltafen.clm.cryptolib.swing.SwingPinDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The PIN dialog, used as the holder would: it needs a display (.ci/run starts Xvfb). */
class PinDialogTest {

	@BeforeEach
	void dialogs() {
		CryptoLibWrapper.setMode(CryptoLibWrapper.Mode.DISPLAY_ALL_ERRORS);
	}

	private static Future<CPSCard> readCard(String idnat) {
		// The card is selected on the test thread before the read starts, so the background read
		// uses it.
		CryptoLibWrapper.withIdNat(idnat);
		return CompletableFuture.supplyAsync(() -> {
			try {
				// This blocks until the dialog is done, so it must run off the test thread, which
				// is the thread that drives the dialog.
				return CryptoLibWrapper.readCard();
			} catch (CryptoLibException e) {
				// The checked exception is wrapped so supplyAsync can carry it. get() then throws
				// an ExecutionException with it as the cause.
				throw new CompletionException(e);
			}
		});
	}

	private static String failureCode(Future<CPSCard> reading) {
		// Thirty seconds bounds the wait if the dialog never ends the read.
		ExecutionException e = assertThrows(ExecutionException.class, () -> reading.get(30, TimeUnit.SECONDS));
		return assertInstanceOf(CryptoLibException.class, e.getCause()).getCode();
	}

	private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Polls at most 400 times, 50 ms apart, which is about 20 seconds. It then asserts once
		// more, so a timeout fails instead of passing silently.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static SwingPinDialog shownDialog() throws InterruptedException {
		// The isShowing filter skips dialogs that earlier reads left hidden.
		waitUntil(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof SwingPinDialog && w.isShowing()));
		return (SwingPinDialog) Arrays.stream(Window.getWindows())
				.filter(w -> w instanceof SwingPinDialog && w.isShowing()).findFirst().get();
	}

	/**
	 * Walks the component tree depth first. A match that is itself a Container is searched too, so
	 * components inside nested panels are found.
	 */
	private static <T extends Component> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			}
			if (component instanceof Container) {
				found.addAll(find((Container) component, type));
			}
		}
		return found;
	}

	private static JButton button(SwingPinDialog dialog, String text) {
		return find(dialog, JButton.class).stream().filter(b -> b.getText().equals(text)).findFirst().get();
	}

	private static String shownText(SwingPinDialog dialog) {
		return find(dialog, JLabel.class).stream().filter(Component::isVisible).map(JLabel::getText)
				.collect(Collectors.joining("|"));
	}

	private static void type(SwingPinDialog dialog, String keys) throws Exception {
		JPasswordField field = find(dialog, JPasswordField.class).get(0);
		for (char key : keys.toCharArray()) {
			// One invokeAndWait per key, so each character reaches the field on the event thread.
			// Its effects, such as the state of OK, are settled before the next key.
			SwingUtilities.invokeAndWait(() -> field.replaceSelection(String.valueOf(key)));
		}
	}

	private static void press(JButton button) throws Exception {
		// doClick on the event thread fires the button's action as a real press would.
		SwingUtilities.invokeAndWait(button::doClick);
	}

	private static void assertCountdownStopped(SwingPinDialog dialog) throws InterruptedException {
		// Reads the countdown bar, waits 300 ms and expects the same value, which shows its timer
		// stopped once the dialog ended.
		JProgressBar countdown = find(dialog, JProgressBar.class).get(0);
		int value = countdown.getValue();
		Thread.sleep(300);
		assertEquals(value, countdown.getValue());
	}

	@Test
	void dialogShowsTheHolderAndAFourDigitPinReadsTheCard() throws Exception {
		Future<CPSCard> reading = readCard(A);
		SwingPinDialog dialog = shownDialog();
		// The visible labels joined by |: holder name, idnat, then the PIN prompt.
		assertEquals("DUPONT JEAN|" + A + "|Code porteur (3)", shownText(dialog));
		JButton ok = button(dialog, "OK");
		// OK stays disabled until four digits are typed. After "123" it is off; after the fourth
		// digit it is on.
		type(dialog, "123");
		assertFalse(ok.isEnabled());
		type(dialog, "4");
		assertTrue(ok.isEnabled());
		press(ok);
		CPSCard card = reading.get(30, TimeUnit.SECONDS);
		assertEquals(A, card.getInfosPS().getIdNatPS());
		assertEquals(2, card.getSituations().size());
		assertTrue(CryptoLibWrapper.isSigned());
	}

	@Test
	void wrongPinShowsTheErrorAndCancelEndsInWrongPin() throws Exception {
		Future<CPSCard> reading = readCard(B);
		SwingPinDialog dialog = shownDialog();
		type(dialog, "0000");
		press(button(dialog, "OK"));
		// After a wrong PIN the same dialog switches to its error view: Annuler and Relire are
		// shown and OK is hidden.
		waitUntil(() -> dialog.isShowing() && button(dialog, "Annuler").isVisible());
		assertTrue(button(dialog, "Relire").isVisible());
		assertFalse(button(dialog, "OK").isVisible());
		assertEquals("<html>Code porteur erroné.</html>", shownText(dialog));
		press(button(dialog, "Annuler"));
		assertEquals(CryptoLibException.CRYPTO_LIB_WRONG_PIN, failureCode(reading));
		assertCountdownStopped(dialog);
	}

	@Test
	void closingThePinWindowGivesMissingPin() throws Exception {
		Future<CPSCard> reading = readCard(C);
		SwingPinDialog dialog = shownDialog();
		// Sends WINDOW_CLOSING as the window's close button would. This ends the read with
		// MISSING_PIN.
		SwingUtilities.invokeAndWait(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
		assertEquals(CryptoLibException.CRYPTO_LIB_MISSING_PIN, failureCode(reading));
		assertCountdownStopped(dialog);
	}

	@Test
	void noPinBeforeTheTimeoutGivesTimeout() {
		// The dialog is reset before and after the timeout change, so this read uses a one-second
		// timeout and later tests do not.
		CryptoLibWrapper.resetPinDialog();
		CryptoLibWrapper.withDialogTimeout(1);
		try {
			assertEquals(CryptoLibException.CRYPTO_LIB_TIMEOUT, failureCode(readCard(C)));
		} finally {
			// Set back to -1 in finally, so a failure here does not leave later tests with a
			// one-second dialog.
			CryptoLibWrapper.setDialogTimeout(-1);
			CryptoLibWrapper.resetPinDialog();
		}
	}

	@Test
	void unknownCardAsksForItUntilCancelled() throws Exception {
		Future<CPSCard> reading = readCard(Cards.UNKNOWN);
		SwingPinDialog dialog = shownDialog();
		// An unknown card shows the missing-card bundle message, wrapped in html like the
		// wrong-PIN text, instead of a PIN prompt.
		assertEquals("<html>" + MessageBundle.getMessage(MessageBundle.CRYPTO_LIB_MISSING_CARD) + "</html>",
				shownText(dialog));
		// Relire looks for the card again and asks once more
		press(button(dialog, "Relire"));
		// Waits until the dialog shows again after the search, then presses Annuler.
		waitUntil(dialog::isShowing);
		press(button(dialog, "Annuler"));
		assertEquals(CryptoLibException.CRYPTO_LIB_MISSING_CARD, failureCode(reading));
	}
}
