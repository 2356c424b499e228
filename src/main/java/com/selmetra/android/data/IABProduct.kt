/*
 * A store product: its id and its formatted price, null when the store gives none.
 */
package com.selmetra.android.data

class IABProduct(val id: String, val price: String?)
