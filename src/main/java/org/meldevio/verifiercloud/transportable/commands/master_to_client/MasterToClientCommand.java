package org.meldevio.verifiercloud.transportable.commands.master_to_client;

import org.meldevio.verifiercloud.client.network.ClientAPI;
import org.meldevio.verifiercloud.client.network.MasterAbstraction;
import org.meldevio.verifiercloud.global.networking.interaction.Command;

/**
 * Interface for Commands that can be send to Clients.
 */
public interface MasterToClientCommand extends Command<MasterAbstraction, ClientAPI> {}
