/*
 * A serializable bean with four strings, each null until set. toString prints all four in the
 * order they are declared.
 */
package com.raltafen.clm.cryptolib.model;

import java.io.Serializable;

/**
 * One situation of exercise of the holder, read from a private CPS_ACTIVITY_xx_PS object.
 */
public class Situation implements Serializable {

		/**
		 * Fixed, so serialized Situations still deserialize after compatible changes to the class.
		 * Changing it makes earlier serialized forms unreadable.
		 */
		private static final long serialVersionUID = 4511964310275383114L;
		/**
		 * Card B's two situations carry "A" and then "D" in CardSigningTest.
		 */
		private String codeTableauPharmaciens;
		private String raisonSociale;
		private String identifiant;
		private String secteurActivite;

		public String getCodeTableauPharmaciens() {
			return codeTableauPharmaciens;
		}
		public void setCodeTableauPharmaciens(String codeTableauPharmaciens) {
			this.codeTableauPharmaciens = codeTableauPharmaciens;
		}
		public String getRaisonSociale() {
			return raisonSociale;
		}
		public void setRaisonSociale(String raisonSociale) {
			this.raisonSociale = raisonSociale;
		}
		public String getIdentifiant() {
			return identifiant;
		}
		public void setIdentifiant(String identifiant) {
			this.identifiant = identifiant;
		}
		public String getSecteurActivite() {
			return secteurActivite;
		}
		public void setSecteurActivite(String secteurActivite) {
			this.secteurActivite = secteurActivite;
		}

		@Override
		public String toString() {
			return "Situation [codeTableauPharmaciens=" + codeTableauPharmaciens + ", raisonSociale=" + raisonSociale
					+ ", identifiant=" + identifiant + ", secteurActivite=" + secteurActivite + "]";
		}
}
