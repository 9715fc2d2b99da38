package com.ixtavik.bjcast.event;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Data;

/**
 * EventBus payload of an update check: status 0 means an update is offered in jsonNode, 1 the
 * latest version is installed, 2 the check failed; context is the one that asked.
 */
@Data
public class ShowUpdateDialogEvent {

    private int status;

    private Context context;

    private JsonNode jsonNode;
}
