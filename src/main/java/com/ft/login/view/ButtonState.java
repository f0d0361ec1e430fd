/*
 * Enumerates four button states. Their declaration order fixes the ordinals, 0 to 3.
 */
package com.ft.login.view;

public enum ButtonState {
    unknown, start, connecting, connected
}
