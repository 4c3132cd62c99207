/*
 * Routes many unrelated callbacks through one class: the int kind picks the role an instance
 * plays, and target holds the object that role forwards to. Most methods cast target to the type
 * their role needs, so calling a method meant for another kind fails with a ClassCastException.
 * Menu callbacks go to an overflow presenter, a nested menu popup or an action menu view. Store
 * and flow calls go to a state store, a flow or an atomic state. accept sends a parcelable request
 * over a binder. The constructors fix kind and, for several kinds, build target themselves.
 */
package app.adapter

import android.content.ClipDescription
import android.net.Uri
import android.os.Build.VERSION.SDK_INT
import android.os.Parcel
import android.os.SystemClock
import android.view.MenuItem

import androidx.appcompat.widget.ActionMenuView

import api.ApiOptions
import api.RemoteApi
import api.RemoteInvocation

import app.bridge.BridgeHandler
import app.callback.Combiner

import appbar.ToolbarMenuCallback

import channel.EventOutput
import channel.EventOutputWrapper
import channel.EventStreamHandler

import client.ServiceClient
import client.ServiceProxy

import connection.ConnectionListener
import connection.ConnectionStateListener

import content.ApiContentInfo

import flow.AtomicState
import flow.DataCollector
import flow.DataFlow

import flowimpl.CheckedCollector
import flowimpl.Markers

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.coroutineContext

import menu.MenuCallback
import menu.MenuItemModel
import menu.MenuModel
import menu.MenuPresenterCallback
import menu.NestedMenuPopup
import menu.ShowNextMenuTask
import menu.ShownMenu
import menu.SubMenuModel

import request.ParcelableRequest

import store.ErrorState
import store.FinalState
import store.StateStore
import store.StoreState
import store.UnexpectedState
import store.UnsetState
import store.VersionedState

import stream.ForwardingCollector

import tasks.TaskResult

import transform.WrappedUpdate

import widget.MenuHoverListener
import widget.OverflowMenuPresenter
import widget.ToolbarMenuClickListener
import widget.WidgetListener

class MultiAdapter : io.flutter.plugin.editing.a_2, ConnectionListener, ConnectionStateListener, DataFlow, WidgetListener,
    EventStreamHandler, MenuPresenterCallback, MenuCallback, MenuHoverListener, RemoteInvocation, StateStore,
    BridgeHandler {
    /**
     * Chosen once by the constructor. It decides which casts of target hold, and collectFlow and
     * toString branch on it.
     */
    @JvmField
    val kind: Int
    /**
     * Mutable because the event stream callbacks replace it: onListen stores the output and
     * onCancel clears it.
     */
    @JvmField
    var target: Any? = null

    constructor(kind: Int, target: Any?) {
        this.kind = kind
        this.target = target
    }

    /**
     * When a submenu changes state, the whole chain is closed from its root menu before the
     * presenter's callback, if any, is told.
     */
    override fun onMenuStateChanged(menu: MenuModel, visible: Boolean) {
        if (menu is SubMenuModel) {
            menu.parentMenu.rootMenu().close(false)
        }
        val a = (target as OverflowMenuPresenter).callback
        if (a != null) {
            a.onMenuStateChanged(menu, visible)
        }
    }

    /**
     * Writes the interface token, then a presence flag (0 when the request is null, or 1 followed
     * by the request's own parcel form). It then transacts code 1 with IBinder.FLAG_ONEWAY, so no
     * reply parcel is needed. The parcel is recycled even if transact throws. The listener is
     * completed with null once the call has been sent, not when the remote side finishes.
     */
    override fun accept(connection: Any?, listener: Any?) {
        val connection = connection as ServiceClient
        val listener = listener as TaskResult
        val b = (connection.getService() as ServiceProxy)
        val image = target as ParcelableRequest?
        val data = Parcel.obtain()
        data.writeInterfaceToken(b.descriptor)
        if (image == null) {
            data.writeInt(0)
        } else {
            data.writeInt(1)
            image.writeToParcel(data, 0)
        }
        try {
            b.remote.transact(1, data, null, 1)
        } finally {
            data.recycle()
        }
        listener.setResult(null)
    }

    override fun onIdChanged(p0: Int) {}

    override fun onVisibilityChanged(p0: Int) {}

    /**
     * The presenter's own top-level menu is never dismissed. Any other menu is treated as a
     * submenu and asks the presenter callback, and a missing callback means no dismissal.
     */
    override fun shouldDismiss(menu: MenuModel): Boolean {
        val wrapper = target as OverflowMenuPresenter
        if (menu === wrapper.menu) return false
        menu as SubMenuModel
        val a = wrapper.callback
        return a != null && a.shouldDismiss(menu)
    }

    override suspend fun emitData(p0: Combiner): Any? {
        return (target as StateStore).emitData(
            WrappedUpdate(p0, null, 0)
        )
    }

    /**
     * Removes only what scheduleShow posted for this menu, because those tasks use the menu as
     * their token.
     */
    override fun cancelPendingCallbacks(menu: MenuModel, item: MenuItem) {
        (target as NestedMenuPopup).handler.removeCallbacksAndMessages(menu)
    }

    /**
     * The click counts as handled if presenter.K.a() is true. Otherwise the toolbar menu
     * callback's window callback decides, using feature id 0. With no E listener or no M callback,
     * the result is false.
     */
    override fun onMenuItemClick(menu: MenuModel, item: MenuItem): Boolean {
        val menuView = target as ActionMenuView
        val mt = menuView.E
        if (mt != null) {
            val presenter = (mt as ToolbarMenuClickListener).toolbar
            var res: Boolean
            if (presenter.K.a()) {
                res = true
            } else {
                val cb = presenter.M
                if (cb != null) {
                    val res1: Boolean =
                        (cb as ToolbarMenuCallback).owner.windowCallback.onMenuItemSelected(0, item)
                    res = res1
                } else res = false

            }
            if (res) return true
        }
        return false
    }

    override fun onMenuChanged(menu: MenuModel) {
        val menuView = target as ActionMenuView
        val mt = menuView.z
        if (mt != null) {
            mt.onMenuChanged(menu)
        }
    }

    override fun getData(): DataFlow {
        val res = target as StateStore
        return res.getData();
    }


    /**
     * Returns whatever the atomic state holds, cast to StoreState. The caller gets null if the
     * stored value is not a StoreState.
     */
    fun getState() = (target as AtomicState).current() as StoreState?

    fun updateState(newState: StoreState) {
        val st = target as AtomicState
        do {
            val oldState = st.current() as StoreState?
            val nextState = when (oldState) {
                is ErrorState, UnsetState.INSTANCE -> newState
                is VersionedState -> if (newState.version > oldState.version) newState else oldState
                is FinalState -> oldState
                is UnexpectedState -> error("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                else -> throw androidx.fragment.app.v_2()
            }
            // null values are stored as a marker object
            val end = Markers.NULL
            // compareAndSet must see the value in the same form it is stored, so both sides are
            // mapped to the marker. If another writer changed the state after the read, the swap
            // fails and the loop re-reads.
            val safeResult = oldState ?: end
            val safeNewState = nextState ?: end
        } while (!st.compareAndSet(safeResult, safeNewState))
    }

    override suspend fun collectFlow(collector: DataCollector) {
        when (kind) {
            // Kind 9 forwards to the wrapped flow, tagging the forwarding collector with mode 0.
            // Any kind other than 9 or 11 takes the last branch, which uses mode 1.
            9 -> (target as DataFlow).collectFlow(ForwardingCollector(collector, 0))
            11 -> {
                // runs the stored block against a checked collector and releases it afterwards
                val a = CheckedCollector(collector, coroutineContext)
                try {
                    (target as Combiner).combine(a)
                } finally {
                    a.release()
                }
            }
            else -> (target as androidx.fragment.app.c0_2).n(ForwardingCollector(collector, 1))
        }
    }

    /**
     * Clears every pending task on the handler, because a null token matches all of them. It then
     * finds this menu among the shown menus and returns if it is not shown. It posts a task 200 ms
     * from now, tokened by the menu so that cancelPendingCallbacks can remove it. The task gets
     * the next shown menu, or null when this menu is the last one.
     */
    override fun scheduleShow(menu: MenuModel, delay: MenuItemModel) {
        val popup = target as NestedMenuPopup
        val handler = popup.handler
        handler.removeCallbacksAndMessages(null)
        var idx = -1
        for (i in popup.shownMenus.indices) {
            if (menu === (popup.shownMenus[i] as ShownMenu).menu) {
                idx = i
                break
            }
        }
        if (idx == -1) {
            return
        }
        var nextMenu: ShownMenu? = if (idx + 1 < popup.shownMenus.size)
            popup.shownMenus[idx + 1] as ShownMenu
        else
            null
        val showTime = SystemClock.uptimeMillis() + 200

        handler.postAtTime(
            ShowNextMenuTask(this, nextMenu, delay, menu),
            menu, showTime
        )
    }

    constructor(kind: Int) {
        this.kind = kind
        // Kind 23 gets an atomic state that starts unset, for getState and updateState. Every
        // other kind gets an integer counter starting at 0.
        target = when (kind) {
            23 -> AtomicState(UnsetState.INSTANCE)
            else -> AtomicInteger(0)
        }
    }

    /**
     * Leaves target null, so only methods that do not read target are usable until onListen sets
     * it.
     */
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    constructor(t: RemoteApi, r: ApiOptions) {
        // The options argument is not stored. Only the remote API becomes the target.
        kind = 13
        target = t
    }

    constructor(r: Boolean) {
        kind = 25
        target = AtomicBoolean(r)
    }

    constructor(
        uri: Uri,
        description: ClipDescription,
        linkUri: Uri
    ) {
        kind = 8
        // From API 25 the URI, description and link URI are wrapped in ApiContentInfo. Older
        // versions use the other holder.
        target = if (SDK_INT >= 25) {
            ApiContentInfo(
                uri,
                description,
                linkUri
            )
        } else {
            androidx.lifecycle.v0_2(
                uri,
                description,
                linkUri,
                12
            )
        }
    }

    constructor(j: Combiner) {
        kind = 11
        target = j
    }

    override fun onCancel(p0: Any?) {
        target = null
    }

    override fun onListen(input: Any?, e: EventOutput) {
        target = e as EventOutputWrapper
    }

    override fun toString(): String {
        // Kind 17 holds a string and prints it in angle brackets. A null target prints as
        // "<null>".
        return if (kind == 17) "<" + (target as String?) + ">" else super.toString()
    }

    companion object {
        @JvmStatic
        fun isDtmfChar(ch: Int): Boolean {
            return ch in 48..57 || ch == 35 || ch == 42
        }
    }


}
