/*
 * Holds the display settings of one tab bar entry as mutable, nullable fields, with value equality
 * from the data class.
 */
package it.norrezo.android.appengine.library.configuration

data class TabBarItem (
    var id:String?,
    var name:String?,
    var action:String?,
    var icon:String?,
    var textSize:Float?,
    var mainColorHex:String?,
    var mainColorSelectedHex:String?,
    var badgeColorHex:String?,
    var selectable:Boolean?,
    var badge:String?
)
