// Stand-in for SQLCipher's net.sqlcipher.SQLException (SQLCipher's native library can't load here).
package net.sqlcipher;

public class SQLException extends android.database.SQLException {
	public SQLException(String error) {
		super(error);
	}
}
