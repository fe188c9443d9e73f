/*
 * Abstract subtype of Action that declares no members and cannot be instantiated.
 */
package com.valtevo.me.shared.events;

public abstract class UrlAction extends Action
{
}
