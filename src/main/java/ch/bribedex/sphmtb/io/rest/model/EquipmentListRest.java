/*
 * Wraps the Equipment items sent in an upload; the list is held by reference, so it stays null
 * until a caller sets it.
 */
package ch.bribedex.sphmtb.io.rest.model;

import java.util.List;

/**
 * Upload body: the Equipment items to store.
 */
public class EquipmentListRest {

	private List<EquipmentRest> equipmentRests;

	public List<EquipmentRest> getEquipmentRests() {
		return equipmentRests;
	}
	public void setEquipmentRests(List<EquipmentRest> equipmentRests) {
		this.equipmentRests = equipmentRests;
	}
}
