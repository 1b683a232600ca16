/*
 * Callback interface that receives the integer code of a pressed key.
 */
package com.pelrero.iptv.zappa.common.view;

public  interface IKeyPressedListener {
    void onKeyPressed(int keyCode);
}
