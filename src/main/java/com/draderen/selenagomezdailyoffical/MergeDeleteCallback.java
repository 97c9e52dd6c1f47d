/*
 * Delete-result callback that mergeAndDelete passes to FileDeleteTask, carrying the service and
 * the absolute path of the merged cache file.
 */
package com.draderen.selenagomezdailyoffical;

final class MergeDeleteCallback implements FileDeleteTask.DeleteResultCallback
{
    final AudioCacheService service;
    final String absolutePath;

    MergeDeleteCallback(AudioCacheService service, String absolutePath)
    {
        this.service = service;
        this.absolutePath = absolutePath;
    }

    @Override
    public final void onResult(boolean success) {
    }
}
