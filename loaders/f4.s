@ STM32F2/F4 (and, with F7 defined, F7) flash loader. R0: data in SRAM, R1: flash address,
@ R2: words. The caller has unlocked the flash, set PSIZE and FLASH_CR.PG. With LV defined
@ (PSIZE x8, below 2.7 V) each word is programmed a byte at a time. Halts with R2 = 0 when all
@ are written.
        .syntax unified
.ifdef F7
        .cpu    cortex-m7
.else
        .cpu    cortex-m4
.endif
        .thumb
        ldr     r4, =0x40023C0C         @ FLASH_SR
next:   cbz     r2, done
.ifdef LV
        movs    r3, #4
byte:   ldrb    r6, [r0], #1
        strb    r6, [r1], #1
.else
        ldr     r6, [r0], #4
        str     r6, [r1], #4
.endif
.ifdef F7
        dsb
.endif
busy:   ldr     r7, [r4]
        tst     r7, #0x10000            @ BSY
        bne     busy
        tst     r7, #0xF0               @ WRPERR | PGAERR | PGPERR | PGSERR
        bne     done
.ifdef LV
        subs    r3, #1
        bne     byte
.endif
        subs    r2, #1
        b       next
done:   bkpt    #0
        .align  2
        .ltorg
