package com.welrovan.smart.android.dytheme
