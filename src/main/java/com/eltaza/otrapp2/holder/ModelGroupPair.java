/*
 * Mutable pair of a UserAccount and a ScoreEntry; both public fields can be reassigned after
 * construction.
 */
package com.eltaza.otrapp2.holder;

import com.eltaza.otrapp2.pojo.ScoreEntry;
import com.eltaza.otrapp2.pojo.UserAccount;

public final class ModelGroupPair {
	
	public UserAccount model;
	public ScoreEntry group;
	
	public ModelGroupPair(UserAccount model, ScoreEntry group) {
		this.model = model;
		this.group = group;
	}
}
