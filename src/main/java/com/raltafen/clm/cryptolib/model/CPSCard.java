/*
 * Holds the public card data, holder data and situations read from a card, and checks whether the
 * card is valid today. checkValidity formats today with CPS_APIS_DATE_FORMAT and compares it as
 * text with the card's start and end dates.
 */
package com.raltafen.clm.cryptolib.model;

import com.raltafen.clm.cryptolib.exceptions.ExpiredCardException;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Read Card model Class
 *
 */
public class CPSCard implements Serializable {
	private static final Logger LOGGER = LogManager.getLogger(CPSCard.class.getName());
	private static final long serialVersionUID = -5038718155643627057L;

	/**
	 * Fixed-width digits with the year first make plain string comparison follow calendar order,
	 * which checkValidity relies on.
	 */
	public static final String CPS_APIS_DATE_FORMAT = "yyyyMMdd";

	/**
	 * Public data
	 */
	private InfosCarte infosCarte;
	private InfosPS infosPS;

	/**
	 * Situations
	 */
	private List<Situation> situations = new ArrayList<>();

	public InfosCarte getInfosCarte() {
		return infosCarte;
	}

	public void setInfosCarte(InfosCarte infosCarte) {
		this.infosCarte = infosCarte;
	}

	public InfosPS getInfosPS() {
		return infosPS;
	}

	public void setInfosPS(InfosPS infosPS) {
		this.infosPS = infosPS;
	}

	public List<Situation> getSituations() {
		return situations;
	}

	public void setSituations(List<Situation> situations) {
		this.situations = situations;
	}

	@Override
	public String toString() {
		return "CPSCard {" + "\n\tinfosCarte=" + infosCarte + ", \n\tinfosPS=" + infosPS + ", \n\tsituations="
				+ situations + "\n}";
	}


	/**
	 * @throws ExpiredCardException
	 */
	public void checkValidity() throws ExpiredCardException {
		LOGGER.debug("checkValidity() - read card check validity");
		// A new formatter is built on each call rather than shared in a static field, since
		// SimpleDateFormat is not thread-safe.
		SimpleDateFormat formatter = new SimpleDateFormat(CPS_APIS_DATE_FORMAT);
		String currentDate = formatter.format(new Date());
		// infosCarte must be set before this call; it is dereferenced without a null check.
		String dateDebut = infosCarte.getDateDebutVal();
		String dateFin = infosCarte.getDateFinVal();
		// Both bounds are inclusive: a start date equal to today, or an end date equal to today,
		// still passes. A missing bound fails.
		if (dateDebut != null && dateDebut.compareTo(currentDate) <= 0
				&& dateFin != null && dateFin.compareTo(currentDate) >= 0) {
			return;
		}
		// Reached when either date is null, today is before the start, or today is after the end.
		throw new ExpiredCardException();
	}

}
