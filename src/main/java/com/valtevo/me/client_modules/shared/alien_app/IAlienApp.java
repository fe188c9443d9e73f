/*
 * Content-stack element contract: init supplies the push plugin controller, two single-CPU threads
 * and a storage handler, and mayShutDownInHibernate reports whether hibernation may stop the
 * element.
 */
package com.valtevo.me.client_modules.shared.alien_app;

import com.valtevo.me.client_modules.shared.IContentStackElement;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.trax.client.IStorageHandler;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;

public interface IAlienApp extends IContentStackElement {

    void init(PushPluginController ppc, SingleCPUThread ppcThread, SingleCPUThread dataThread, IStorageHandler storageHandler);

    boolean mayShutDownInHibernate();
}
