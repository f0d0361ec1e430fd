package com.ft.login.event;

/**
 * Posted on EventBus when an update was installed; the home screen checks the version again.
 */
public class InstallEvent {
}
