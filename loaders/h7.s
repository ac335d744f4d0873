@ STM32H7 flash loader (Cortex-M7). R0: data in SRAM, R1: flash address, R2: words, R3: bank
@ (0 or 1). The caller has unlocked both banks and set PSIZE x32; the loader sets PG in the bank's
@ FLASH_CR, programs 8 words (one 256-bit flash word) at a time, forces the write of a last
@ partial flash word, and clears PG. Halts with R2 = 0 when all are written.
        .syntax unified
        .cpu    cortex-m7
        .thumb
        ldr     r4, =0x5200200C         @ FLASH_CR1
        cbz     r3, start
        add     r4, r4, #0x100          @ FLASH_CR2
start:  ldr     r5, [r4]
        orr     r5, r5, #2              @ PG
        str     r5, [r4]
        movs    r3, #0                  @ words in the current flash word
next:   cbz     r2, last
        ldr     r5, [r0], #4
        str     r5, [r1], #4
        dsb
        subs    r2, #1
        adds    r3, #1
        cmp     r3, #8
        bne     next
        bl      wait
        bne     fail
        movs    r3, #0
        b       next
last:   cbz     r3, end
        ldr     r5, [r4]
        orr     r5, r5, #0x40           @ FW: force the write of a partial flash word
        str     r5, [r4]
        bl      wait
        bne     fail
end:    ldr     r5, [r4]
        bic     r5, r5, #2
        str     r5, [r4]
        bkpt    #0
fail:   adds    r2, r2, r3              @ the failed flash word is not written
        b       end
wait:   ldr     r7, [r4, #4]            @ FLASH_SR of the bank
        tst     r7, #5                  @ BSY | QW
        bne     wait
        ldr     r6, =0x07EE0000         @ error flags
        tst     r7, r6
        bx      lr
        .align  2
        .ltorg
