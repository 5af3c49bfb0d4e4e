package channel

/**
 * Index into the media source hosts (SzzdHolder.channels()).
 */
var channelIndex = 0
