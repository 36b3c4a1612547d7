/*
 * Renaming a constant would orphan values already stored under that preference.
 */
package net.rendavo.mohamedelfaid;

/**
 * How an episode is played: streamed from its URL, or downloaded into the cache first and then
 * played from the file. Stored by name under the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode
{
    STREAM,
    DOWNLOAD
}
