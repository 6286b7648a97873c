/*
 * Enumerates dressup item categories; declaration order fixes each constant's ordinal value.
 */
package com.taldetor.android.dressup.fairyfantasy;

public enum DressupItemType {
	NONE, BODY, HAIR, TOP, BOTTOM, SHOES, GLOVES,STAFF, TATOO, WINGS, EARRINGS, NECKLACE, HEADITEM, BACKGROUND, DONE
}
