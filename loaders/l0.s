@ STM32L0/L1 flash loader (Cortex-M0+ code). R0: data in SRAM, R1: flash address, R2: words.
@ The caller has unlocked PECR and program memory. The flash registers are at 0x40022000 on the
@ L0 (Cortex-M0+) and 0x40023C00 on the L1 (Cortex-M3); CPUID tells them apart.
@ Halts with R2 = 0 when all are written.
        .syntax unified
        .cpu    cortex-m0plus
        .thumb
        ldr     r4, =0x40022018         @ FLASH_SR of the L0
        ldr     r5, =0xE000ED00         @ CPUID
        ldr     r5, [r5]
        lsls    r5, r5, #16
        lsrs    r5, r5, #20             @ PARTNO
        ldr     r6, =0xC60              @ Cortex-M0+
        cmp     r5, r6
        beq     next
        ldr     r4, =0x40023C18         @ FLASH_SR of the L1
next:   cmp     r2, #0
        beq     done
        ldr     r5, [r0]
        str     r5, [r1]
busy:   ldr     r7, [r4]
        lsrs    r6, r7, #1              @ BSY into carry
        bcs     busy
        ldr     r6, =0x700              @ WRPERR | PGAERR | SIZERR
        tst     r7, r6
        bne     done
        adds    r0, #4
        adds    r1, #4
        subs    r2, #1
        b       next
done:   bkpt    #0
        .align  2
        .ltorg
