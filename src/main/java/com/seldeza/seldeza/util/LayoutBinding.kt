package com.seldeza.seldeza.util

import android.view.View
import android.widget.EditText
import androidx.databinding.DataBindingComponent
import androidx.databinding.Observable
import androidx.databinding.ObservableField
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.findViewTreeLifecycleOwner

/**
 * Base of the hand-written binding classes (no data binding compiler runs): a variable setter
 * calls [bindVariable], which observes a LiveData (with the binding's lifecycle owner, or the
 * view tree's when none is set) or an Observable field and re-runs [bind] when it changes.
 */
abstract class LayoutBinding(root: View, variableCount: Int) :
    ViewDataBinding(null as DataBindingComponent?, root, variableCount) {
    private var dirty = true
    private val includes = ArrayList<LayoutBinding>()

    init {
        // ViewDataBinding finds the binding of a root that attaches after a pending rebind by this tag.
        setRootTag(root)
    }

    /** Registers an included layout's binding, which then shares this binding's lifecycle owner. */
    protected fun <B : LayoutBinding> include(binding: B): B = binding.also { includes += it }

    override fun setLifecycleOwner(lifecycleOwner: LifecycleOwner?) {
        super.setLifecycleOwner(lifecycleOwner)
        includes.forEach { it.lifecycleOwner = lifecycleOwner }
    }

    /** Sets the views from the variables' current values. */
    protected abstract fun bind()

    protected fun bindVariable(index: Int, value: Any?) {
        when (value) {
            is LiveData<*> -> {
                if (lifecycleOwner == null) root.findViewTreeLifecycleOwner()?.let { lifecycleOwner = it }
                updateLiveDataRegistration(index, value)
            }
            is Observable -> updateRegistration(index, value)
            else -> unregisterFrom(index)
        }
        invalidateAll()
    }

    /** The current value of a variable that may be a LiveData, an ObservableField or a plain value. */
    @Suppress("UNCHECKED_CAST")
    protected fun <T> valueOf(variable: Any?): T? = when (variable) {
        is LiveData<*> -> variable.value as T?
        is ObservableField<*> -> variable.get() as T?
        else -> variable as T?
    }

    /** Two-way binding of a text field to an ObservableField<String>. */
    protected fun bindText(editText: EditText, field: () -> ObservableField<String>?) {
        editText.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                val f = field() ?: return
                if (f.get() != s.toString()) f.set(s.toString())
            }
        })
    }

    /** Sets a text field from its ObservableField without moving the cursor when nothing changed. */
    protected fun setText(editText: EditText, text: String?) {
        if (editText.text.toString() != (text ?: "")) editText.setText(text)
    }

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean {
        dirty = true
        return true
    }

    override fun setVariable(variableId: Int, value: Any?) = false

    override fun executeBindings() {
        if (!dirty) return
        dirty = false
        bind()
    }

    override fun invalidateAll() {
        dirty = true
        requestRebind()
    }

    override fun hasPendingBindings() = dirty
}
