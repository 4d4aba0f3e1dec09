package com.seldeza.seldeza.user
