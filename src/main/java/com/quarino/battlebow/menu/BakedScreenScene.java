/*
 * Empty scene with a public field for its baked layer; callers add the layer and fill the field.
 */
package com.quarino.battlebow.menu;

import org.cocos2d.layers.CCScene;

public class BakedScreenScene extends CCScene 
{
	public BakedScreenLayer layer;
	
	public static BakedScreenScene create()
	{
		return new BakedScreenScene();
	}
	
}
