/*
 * Serializable holder of five string values, each with a plain getter and setter, plus a toString
 * that prints all five. Nothing is validated or converted, so the two date fields keep whatever
 * text the caller sets.
 */
package com.raltafen.clm.cryptolib.model;

import java.io.Serializable;

public class InfosCarte implements Serializable {
	
		/**
		 * If this value changes, instances serialized with the old value fail to deserialize with
		 * InvalidClassException.
		 */
		private static final long serialVersionUID = 28632957064859235L;
		private String idEmet;
		private String idCarteLog;
		private String categorieCarte;
		private String dateDebutVal;
		private String dateFinVal;
		
		public String getIdEmet() {
			return idEmet;
		}
		public void setIdEmet(String idEmet) {
			this.idEmet = idEmet;
		}
		public String getIdCarteLog() {
			return idCarteLog;
		}
		public void setIdCarteLog(String idCarteLog) {
			this.idCarteLog = idCarteLog;
		}
		public String getCategorieCarte() {
			return categorieCarte;
		}
		public void setCategorieCarte(String categorieCarte) {
			this.categorieCarte = categorieCarte;
		}
		public String getDateDebutVal() {
			return dateDebutVal;
		}
		public void setDateDebutVal(String dateDebutVal) {
			this.dateDebutVal = dateDebutVal;
		}
		public String getDateFinVal() {
			return dateFinVal;
		}
		public void setDateFinVal(String dateFinVal) {
			this.dateFinVal = dateFinVal;
		}
		
		/**
		 * Null fields print as the word null.
		 */
		@Override
		public String toString() {
			return "InfosCarte [idEmet=" + idEmet + ", idCarteLog=" + idCarteLog + ", categorieCarte=" + categorieCarte
					+ ", dateDebutVal=" + dateDebutVal + ", dateFinVal=" + dateFinVal + "]";
		}

	
}
