/*
 * Hands out sequential integers and formats relationship ids from one lazily created instance
 * shared by the whole class loader.
 */
package com.priredex.export.birt23x;

final class RelationshipIdGenerator {

	private static RelationshipIdGenerator instance;

	static final RelationshipIdGenerator getInstance() {
		if (RelationshipIdGenerator.instance == null) {
			RelationshipIdGenerator.instance = new RelationshipIdGenerator();
		}
		return RelationshipIdGenerator.instance;
	}

	/**
	 * Never reset by the methods shown, so ids keep rising across exports within the same run.
	 */
	private int counter = 13300;

	private int offset = 13300;

	int nextId() {
		return this.counter++;
	}

	String getRelationshipId(final int segmentId) {
		// Independent of counter; for example, segmentId 7 gives "rId13307".
		return "rId" + (this.offset + segmentId);
	}

	private RelationshipIdGenerator() {
	}

}
