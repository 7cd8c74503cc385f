/*
 * Gson type token capturing HashMap<String, ReceiptData>, so its generic types survive erasure.
 */
package com.pelmerel.roilab.assets;

import java.util.HashMap;

import com.google.gson.reflect.TypeToken;

public final class Purchased$Companion$restore$storedData$1 extends TypeToken<HashMap<String, ReceiptData>> {

}
