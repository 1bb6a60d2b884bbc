/*
 * An empty class that declares no fields or methods.
 */
package com.bribetec.android.CrazyHippoPro.game;

final class GameSprite {
}
