package com.dorvanix.event;

/** Posted on EventBus when the user comes back from a payment. */
public class PayReturnEvent {
}
