/*
 * Fixed set of four item-data keys: Action, Category, Id, Screen.
 */
package com.quarolin.lite.models;

public enum  FirebaseItemData {
    Action,Category,Id,Screen
}
