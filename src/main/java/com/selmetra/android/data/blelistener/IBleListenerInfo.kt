/*
 * Marker interface so any detail object fits listener data's info field.
 */
package com.selmetra.android.data.blelistener

interface IBleListenerInfo
