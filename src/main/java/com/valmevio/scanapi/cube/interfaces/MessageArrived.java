/*
 * Callback that hands over a QRCodeMessage: a result string and its Context.
 */
package com.valmevio.scanapi.cube.interfaces;

import com.valmevio.scanapi.cube.interfaces.entity.QRCodeMessage;

public interface MessageArrived {

    void messageArrived(QRCodeMessage mCode);
}
