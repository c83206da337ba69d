/*
 * Carries a text and a cislo value; run does nothing.
 */
package dserver;

class SenderT extends Thread {
	String text;
	String cislo;

	public SenderT(String text, String cislo) {
		this.text = text;
		this.cislo = cislo;
	}

	public void run() {

	}

}
