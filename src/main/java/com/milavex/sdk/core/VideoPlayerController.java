/*
 * Declares an empty abstract class with no members.
 */
package com.milavex.sdk.core;

abstract class VideoPlayerController{
}
