/*
 * Gson type token capturing PlayList.Companion.Info for fromJson.
 */
package com.pelmerel.roilab.assets;

import com.google.gson.reflect.TypeToken;

public final class PlayList$Companion$restoreFromBundle$1$1 extends TypeToken<PlayList.Companion.Info> {
}
