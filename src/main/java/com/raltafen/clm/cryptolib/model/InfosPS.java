/*
 * Serializable holder of thirteen values, three Integer and ten String, each with a plain getter
 * and setter, plus a multi-line toString. No setter validates or converts its argument, and the
 * constructor fills nothing, so every field starts null.
 */
package com.raltafen.clm.cryptolib.model;

import java.io.Serializable;

public class InfosPS implements Serializable {
	
	/**
	 * If this value changes, instances serialized with the old value fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = -98605888779233592L;
	
	/**
	 * Leaves every field null; values arrive only through the setters.
	 */
	public InfosPS() {
		super();
	}
	
	/**
	 * The three numeric fields are Integer rather than int, so they can be null when unset.
	 * Unboxing a null getter result into an int throws NullPointerException.
	 */
	private Integer codeCivilite;
	private String nomPatronym;
	private String nomMarital;
	private String prenoms;
	private String prenomUsuel;
	private String typeCartePS;
	private String idNatPS;
	private Integer codeProfessionPS;
	private Integer codeProfessionPF;
	private String nomExerc;
	private String specOrdRPPS;
	private String natureQualification;
	private String specialiteQualification;
	
	public Integer getCodeCivilite() {
		return codeCivilite;
	}
	public void setCodeCivilite(Integer codeCivilite) {
		this.codeCivilite = codeCivilite;
	}
	public String getNomPatronym() {
		return nomPatronym;
	}
	public void setNomPatronym(String nomPatronym) {
		this.nomPatronym = nomPatronym;
	}
	public String getNomMarital() {
		return nomMarital;
	}
	public void setNomMarital(String nomMarital) {
		this.nomMarital = nomMarital;
	}
	public String getPrenoms() {
		return prenoms;
	}
	public void setPrenoms(String prenoms) {
		this.prenoms = prenoms;
	}
	public String getPrenomUsuel() {
		return prenomUsuel;
	}
	public void setPrenomUsuel(String prenomUsuel) {
		this.prenomUsuel = prenomUsuel;
	}
	public String getTypeCartePS() {
		return typeCartePS;
	}
	public void setTypeCartePS(String typeCartePS) {
		this.typeCartePS = typeCartePS;
	}
	public String getIdNatPS() {
		return idNatPS;
	}
	public void setIdNatPS(String idNatPS) {
		this.idNatPS = idNatPS;
	}
	public Integer getCodeProfessionPS() {
		return codeProfessionPS;
	}
	public void setCodeProfessionPS(Integer codeProfessionPS) {
		this.codeProfessionPS = codeProfessionPS;
	}
	public Integer getCodeProfessionPF() {
		return codeProfessionPF;
	}
	public void setCodeProfessionPF(Integer codeProfessionPF) {
		this.codeProfessionPF = codeProfessionPF;
	}
	public String getNomExerc() {
		return nomExerc;
	}
	public void setNomExerc(String nomExerc) {
		this.nomExerc = nomExerc;
	}
	public String getSpecOrdRPPS() {
		return specOrdRPPS;
	}
	public void setSpecOrdRPPS(String specOrdRPPS) {
		this.specOrdRPPS = specOrdRPPS;
	}
	public String getNatureQualification() {
		return natureQualification;
	}
	public void setNatureQualification(String natureQualification) {
		this.natureQualification = natureQualification;
	}
	public String getSpecialiteQualification() {
		return specialiteQualification;
	}
	public void setSpecialiteQualification(String specialiteQualification) {
		this.specialiteQualification = specialiteQualification;
	}
	
	/**
	 * Puts each field on its own tab-indented line, with a comma and space ending the line before.
	 * For example, codeCivilite 1 with nomPatronym unset yields "InfosPS {", then
	 * "\tcodeCivilite=1, ", then "\tnomPatronym=null, ", and so on, and the closing brace goes on
	 * its own line.
	 */
	@Override
	public String toString() {
		return "InfosPS {\n\tcodeCivilite=" + codeCivilite
				+ ", \n\tnomPatronym=" + nomPatronym + ", \n\tnomMarital=" + nomMarital + ", \n\tprenoms=" + prenoms
				+ ", \n\tprenomUsuel=" + prenomUsuel + ", \n\ttypeCartePS=" + typeCartePS + ", \n\tidNatPS=" + idNatPS
				+ ", \n\tcodeProfessionPS=" + codeProfessionPS + ", \n\tcodeProfessionPF=" + codeProfessionPF
				+ ", \n\tnomExerc=" + nomExerc + ", \n\tspecOrdRPPS=" + specOrdRPPS + ", \n\tnatureQualification="
				+ natureQualification + ", \n\tspecialiteQualification=" + specialiteQualification + "\n}";
	}
}
