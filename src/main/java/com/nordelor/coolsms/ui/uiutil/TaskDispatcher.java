package com.nordelor.coolsms.ui.uiutil;
public class TaskDispatcher  {
}
