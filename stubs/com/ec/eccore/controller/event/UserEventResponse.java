package com.ec.eccore.controller.event;

/**
 * Stand-in for the vendor framework class of the same name: the response a business action or
 * control point returns for a user event.
 */
public class UserEventResponse extends EventResponse {
}
