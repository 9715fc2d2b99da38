/*
 * EventBus payload carrying one AuthState; Lombok generates accessors, equality and both
 * constructors.
 */
package com.ixtavik.bjcast.event;

import com.ixtavik.sdk.authservice.AuthState;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class NotifyAuthStateEvent {

	private AuthState authState;
}
