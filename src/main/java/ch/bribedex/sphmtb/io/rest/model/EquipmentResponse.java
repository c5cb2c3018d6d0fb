/*
 * Adds the downloaded Equipment items to the shared reply envelope; the list is held by reference
 * and is null when absent.
 */
package ch.bribedex.sphmtb.io.rest.model;

import java.util.List;

/**
 * Download reply: the Equipment items.
 */
public class EquipmentResponse extends BaseResponse {

	private List<EquipmentRest> equipments;

	public List<EquipmentRest> getEquipments() {
		return equipments;
	}
	public void setEquipments(List<EquipmentRest> equipments) {
		this.equipments = equipments;
	}
}
