/*
 * Plain mutable record of one camera, whose public fields are read and written directly with no
 * checks.
 */
package com.zenlelor.speedcameras_en;

/**
 * A camera position, loaded from the local database or from the server. distanza and
 * angolazione are worked out by CoreService from the last fix.
 */
public class Postazione {
	public int id;
	public int tipo;
	public double latitudine;
	public double longitudine;
	public int limite;
	public String descrizione;
	public int verso;
	public int distanza;
	public float angolazione;
}
