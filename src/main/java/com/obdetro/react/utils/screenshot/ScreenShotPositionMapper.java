/*
 * Translates the plugin's integer save-position codes into the SDK's SavePosition enum. 100001
 * gives the system photo directory only, 100002 the cache only and 100003 both. Any other value
 * falls back to the system photo directory only.
 */
package com.obdetro.react.utils.screenshot;

import com.evsafen.sdk.utils.ScreenShotTools;

/**
 * 插件参数和sdk参数之间的转换
 */
public class ScreenShotPositionMapper {
  public static ScreenShotTools.SavePosition toSavePosition(int position) {
    ScreenShotTools.SavePosition savePosition = ScreenShotTools.SavePosition.OnlySystemPhotoDirectory;

    if (position == 100001) {
      savePosition = ScreenShotTools.SavePosition.OnlySystemPhotoDirectory;
    } else if (position == 100002) {
      savePosition = ScreenShotTools.SavePosition.OnlyCache;
    } else if (position == 100003) {
      savePosition = ScreenShotTools.SavePosition.SystemPhotoDirectoryAndCache;
    }

    return savePosition;
  }
}
