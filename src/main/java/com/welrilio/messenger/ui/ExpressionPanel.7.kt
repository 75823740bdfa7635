package com.welrilio.messenger.ui
