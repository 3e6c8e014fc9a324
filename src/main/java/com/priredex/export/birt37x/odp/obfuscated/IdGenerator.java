/*
 * Hands out process-wide integer ids from one lazily created instance, counting up from 13300, and
 * builds "rId" strings offset from the same base.
 */
package com.priredex.export.birt37x.odp.obfuscated;

public final class IdGenerator {
	
	private static IdGenerator instance;
	
	public static final IdGenerator getInstance() {
		if (instance == null) {
			instance = new IdGenerator();
		}
		return instance;
	}
	
	private int counter = 13300;
	private int baseId = 13300;
	
	public final int nextId() {
		// Post-increment: the first call returns 13300 and the next returns 13301.
		return this.counter++;
	}
	
	public final String relationshipId(final int i) {
		// Independent of the counter: i = 2 gives "rId13302".
		return new StringBuilder("rId").append(baseId + i).toString();
	}
	
	private IdGenerator() {
	}
	
}
