package com.daltalio.lottracker.commonmoduletest

import android.app.Activity

import commonCode.application.PApplication

/**
 * Top-level instances created directly, outside the framework's normal lifecycle.
 */
var activity = Activity()
var app = PApplication()
