/*
 * Builds a CPSCard that carries only validity dates. checkValidity must accept today when it falls
 * within them, bounds included, and throw ExpiredCardException otherwise.
 */
package com.raltafen.clm.cryptolib.model;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raltafen.clm.cryptolib.exceptions.ExpiredCardException;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;

class CPSCardTest {

	private static CPSCard card(LocalDate start, LocalDate end) {
		InfosCarte infos = new InfosCarte();
		// Dates go in as yyyyMMdd text. A null start is passed through, while the end must be
		// given.
		infos.setDateDebutVal(start == null ? null : start.format(DateTimeFormatter.BASIC_ISO_DATE));
		infos.setDateFinVal(end.format(DateTimeFormatter.BASIC_ISO_DATE));
		CPSCard card = new CPSCard();
		card.setInfosCarte(infos);
		return card;
	}

	@Test
	void cardIsValidFromItsFirstToItsLastDay() {
		LocalDate today = LocalDate.now();
		assertDoesNotThrow(() -> card(today.minusYears(1), today.plusYears(2)).checkValidity());
		// A card that starts and ends today is valid, so both bounds are inclusive.
		assertDoesNotThrow(() -> card(today, today).checkValidity());
	}

	@Test
	void cardOutsideItsValidityIsExpired() {
		LocalDate today = LocalDate.now();
		assertThrows(ExpiredCardException.class, () -> card(today.minusYears(3), today.minusDays(1)).checkValidity());
		// A card that is not yet valid is refused with the same exception as an expired one.
		assertThrows(ExpiredCardException.class, () -> card(today.plusDays(1), today.plusYears(3)).checkValidity());
		// A missing start date makes the card invalid.
		assertThrows(ExpiredCardException.class, () -> card(null, today.plusYears(3)).checkValidity());
	}
}
