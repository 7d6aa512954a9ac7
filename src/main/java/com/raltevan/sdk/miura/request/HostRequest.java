/*
 * Holds the data of one sale, to be sent to a payment host, as plain fields with a getter and a
 * setter each. Nothing is checked on set, so values stay null or false until something sets them.
 * Arrays are stored and returned by reference.
 */
package com.raltevan.sdk.miura.request;

/**
 * What the payment host is sent for a sale, filled by ResponseManager.
 */
public class HostRequest {

	/**
	 * The amount is kept as a string; the sale example passes it as twelve digits.
	 */
	private String amount;
	private String cashbackAmount;
	/**
	 * The chip and swipe flags are independent; the sale example tests the chip flag first, so if
	 * both are set the chip path is taken.
	 */
	private boolean EMVTransaction;
	private boolean swipeTransaction;
	/**
	 * A string rather than a boolean, so its getter is getIsFallbackTransaction, not an is-
	 * method.
	 */
	private String isFallbackTransaction;
	/**
	 * The masked track is kept apart from the full track 2, and the sale example prints both.
	 */
	private String maskedTrack;
	private String track2;
	private String ksn;
	/**
	 * Raw bytes rather than hex; readers hex-encode it themselves and must allow for null.
	 */
	private byte[] iccData;
	private String cardHolderName;
	/**
	 * A null PIN block means no PIN was captured; the sale example declines a swipe in that case.
	 */
	private String pinData;
	private String pinKsn;
	private boolean pinVerifiedFlag;
	private String TVR;
	private String TSI;
	private String AID;
	private String AIDName;
	private String TC;
	private String tipAmount;
	/**
	 * In the sale example this decides a chip sale; it stays false unless set.
	 */
	private boolean transactionApproved;
	private boolean terminalDeclined;
	private boolean cardRemovedFromSlotFlag;

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getCashbackAmount() {
		return cashbackAmount;
	}

	public void setCashbackAmount(String cashbackAmount) {
		this.cashbackAmount = cashbackAmount;
	}

	public boolean isEMVTransaction() {
		return EMVTransaction;
	}

	public void setEMVTransaction(boolean EMVTransaction) {
		this.EMVTransaction = EMVTransaction;
	}

	public boolean isSwipeTransaction() {
		return swipeTransaction;
	}

	public void setSwipeTransaction(boolean swipeTransaction) {
		this.swipeTransaction = swipeTransaction;
	}

	public String getIsFallbackTransaction() {
		return isFallbackTransaction;
	}

	public void setIsFallbackTransaction(String isFallbackTransaction) {
		this.isFallbackTransaction = isFallbackTransaction;
	}

	public String getMaskedTrack() {
		return maskedTrack;
	}

	public void setMaskedTrack(String maskedTrack) {
		this.maskedTrack = maskedTrack;
	}

	public String getTrack2() {
		return track2;
	}

	public void setTrack2(String track2) {
		this.track2 = track2;
	}

	public String getKsn() {
		return ksn;
	}

	public void setKsn(String ksn) {
		this.ksn = ksn;
	}

	/**
	 * Returns the stored array itself, so changing it changes this request.
	 */
	public byte[] getIccData() {
		return iccData;
	}

	public void setIccData(byte[] iccData) {
		this.iccData = iccData;
	}

	public String getCardHolderName() {
		return cardHolderName;
	}

	public void setCardHolderName(String cardHolderName) {
		this.cardHolderName = cardHolderName;
	}

	public String getPinData() {
		return pinData;
	}

	public void setPinData(String pinData) {
		this.pinData = pinData;
	}

	public String getPinKsn() {
		return pinKsn;
	}

	public void setPinKsn(String pinKsn) {
		this.pinKsn = pinKsn;
	}

	public boolean isPinVerifiedFlag() {
		return pinVerifiedFlag;
	}

	public void setPinVerifiedFlag(boolean pinVerifiedFlag) {
		this.pinVerifiedFlag = pinVerifiedFlag;
	}

	public String getTVR() {
		return TVR;
	}

	public void setTVR(String TVR) {
		this.TVR = TVR;
	}

	public String getTSI() {
		return TSI;
	}

	public void setTSI(String TSI) {
		this.TSI = TSI;
	}

	public String getAID() {
		return AID;
	}

	public void setAID(String AID) {
		this.AID = AID;
	}

	public String getAIDName() {
		return AIDName;
	}

	public void setAIDName(String AIDName) {
		this.AIDName = AIDName;
	}

	public String getTC() {
		return TC;
	}

	public void setTC(String TC) {
		this.TC = TC;
	}

	public String getTipAmount() {
		return tipAmount;
	}

	public void setTipAmount(String tipAmount) {
		this.tipAmount = tipAmount;
	}

	public boolean isTransactionApproved() {
		return transactionApproved;
	}

	public void setTransactionApproved(boolean transactionApproved) {
		this.transactionApproved = transactionApproved;
	}

	public boolean isTerminalDeclined() {
		return terminalDeclined;
	}

	public void setTerminalDeclined(boolean terminalDeclined) {
		this.terminalDeclined = terminalDeclined;
	}

	public boolean isCardRemovedFromSlotFlag() {
		return cardRemovedFromSlotFlag;
	}

	public void setCardRemovedFromSlotFlag(boolean cardRemovedFromSlotFlag) {
		this.cardRemovedFromSlotFlag = cardRemovedFromSlotFlag;
	}
}
