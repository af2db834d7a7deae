package com.quatalio.base.action;

import webwork.action.ActionSupport;

/**
 * Base class that other action classes extend.  The purpose of this
 * class is to provide a common parent for the action subclasses.
 */
public class BaseAction extends ActionSupport
{
}
