/*
 * EventBus payload holding one boolean show flag with Lombok accessors.
 */
package com.ixtavik.bjcast.event;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class QrcodeEvent {

	private boolean show;
}
