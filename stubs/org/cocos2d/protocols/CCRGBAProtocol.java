// A stand-in for the cocos2d-android engine (no GL, nothing drawn): nodes with a colour and an opacity, for fades and tints.
package org.cocos2d.protocols;

import org.cocos2d.types.ccColor3B;

public interface CCRGBAProtocol {
	void setColor(ccColor3B color);

	ccColor3B getColor();

	void setOpacity(int opacity);

	int getOpacity();
}
