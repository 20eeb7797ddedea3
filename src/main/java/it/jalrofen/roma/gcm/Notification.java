package it.jalrofen.roma.gcm;

/**
 * Session record of a push message, kept until the dialog shows it to the user.
 */
public class Notification {
	
	private String message;
	/**
	 * Id della scheda associata
	 */
	private String idScheda;
	/**
	 * Questo campo indica che la notifica è stata ricevuta attraverso la push 
	 * di GCM ma non ancora mostrata all'utente tramite la dialog
	 */
	private boolean pending;
	
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	
	public String getIdScheda() {
		return idScheda;
	}
	public void setIdScheda(String idScheda) {
		this.idScheda = idScheda;
	}
	
	public boolean isPending() {
		return pending;
	}
	public void setPending(boolean pending) {
		this.pending = pending;
	}

}
