/*
 * Pairs a face icon with the name of the pack it belongs to; both are fixed in the constructor,
 * only the icon has a getter, and toString prints both.
 */
package com.nordelor.coolsms.compose.face;

import com.nordelor.coolsms.ui.graffito.icon.DoodleIconModel;

public class FaceItem {
	private String facePackage;//当前表情所属的表情包
	private DoodleIconModel doodleIconModel;

	public DoodleIconModel getDoodleIconModel() {
		return doodleIconModel;
	}

	public FaceItem(String facePackage, DoodleIconModel doodleIconModel) {
		this.doodleIconModel = doodleIconModel;
		this.facePackage = facePackage;
	}

	@Override
	public String toString() {
		return "FaceItemData{" +
				"facePackage='" + facePackage + '\'' +
				", doodleIconModel=" + doodleIconModel +
				'}';
	}
}
